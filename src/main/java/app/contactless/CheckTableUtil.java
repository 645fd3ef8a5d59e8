package app.contactless;

import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

public final class CheckTableUtil {
    public static void applyCheckTable(ApduBuffer applicationNetwork, ApduBuffer checkTable,
            ApduBuffer existingUpdatedCVR) {
        // Checks the masked data range against the table values and updates CVR byte 5

        final int DATA_RANGE = 0,
                LENGTH_OF_VALUE = 1,
                NUMBER_OF_VALUES = 2,
                VALUES = 3;

        byte oiByte3 = checkTable.getByte(DATA_RANGE); // DataRange
        byte oiByte4 = checkTable.getByte(LENGTH_OF_VALUE); // Length of one value
        byte oiByte5 = checkTable.getByte(NUMBER_OF_VALUES); // Number of values

        if (oiByte3 == 0x00 || (oiByte3 + oiByte4 - 1) > applicationNetwork.getLength()) {
            return;
        }
        if (oiByte5 * oiByte4 > 15 || oiByte4 == 0 || oiByte5 < 2) {
            return;
        }

        ApduBuffer conditionValue = BufferFactory.INSTANCE.create(oiByte4);
        for (int i = 0; i < oiByte4; i++) {
            conditionValue.setByte(i, (byte) (checkTable.getByte(VALUES + i) & applicationNetwork.getByte(oiByte3 + i - 1)));
        }
        boolean isFound = false;
        for (int i = 1; i < oiByte5; i++) {
            if (conditionValue.isEqual(checkTable.copyOfRange(VALUES + i * oiByte4, VALUES + (i + 1) * oiByte4))) {
                isFound = true;
                break;
            }
        }

        byte cvrByte6 = existingUpdatedCVR.getByte(5);

        if (isFound) {
            existingUpdatedCVR.setByte(5, (byte) (cvrByte6 | 0x02));
            return;
        }
        existingUpdatedCVR.setByte(5, (byte) (cvrByte6 | 0x01));

    }
}
