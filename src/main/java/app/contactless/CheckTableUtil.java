/*
 * Tests a slice of cryptogram data against a check table and records the outcome in byte 5 of a
 * CVR buffer. A match sets bit 0x02 and no match sets bit 0x01. The table's first value masks the
 * data, and the later values are compared with the masked result.
 */
package app.contactless;

import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

public final class CheckTableUtil {
    public static void applyCheckTable(ApduBuffer cryptogramData, ApduBuffer checkTable,
            ApduBuffer existingUpdatedCVR) {
        // Checks the masked data range against the table values and updates CVR byte 5

        final int DATA_RANGE = 0,
                LENGTH_OF_VALUE = 1,
                NUMBER_OF_VALUES = 2,
                VALUES = 3;

        byte dataRange = checkTable.getByte(DATA_RANGE); // DataRange
        byte valueLength = checkTable.getByte(LENGTH_OF_VALUE); // Length of one value
        byte valueCount = checkTable.getByte(NUMBER_OF_VALUES); // Number of values

        // dataRange is a 1-based offset: dataRange 3 with valueLength 2 reads data bytes 2 and 3,
        // so the data must be at least 4 bytes long. A zero offset or a range past the end returns
        // without touching the CVR.
        if (dataRange == 0x00 || (dataRange + valueLength - 1) > cryptogramData.getLength()) {
            return;
        }
        if (valueCount * valueLength > 15 || valueLength == 0 || valueCount < 2) {
            return;
        }

        ApduBuffer conditionValue = BufferFactory.INSTANCE.create(valueLength);
        for (int i = 0; i < valueLength; i++) {
            conditionValue.setByte(i, (byte) (checkTable.getByte(VALUES + i) & cryptogramData.getByte(dataRange + i - 1)));
        }
        boolean isFound = false;
        // The loop starts at 1 because value 0 is the mask. With valueCount 3 and valueLength 2,
        // the mask is table bytes 3-4 and the candidates are bytes 5-6 and 7-8.
        for (int i = 1; i < valueCount; i++) {
            if (conditionValue.isEqual(checkTable.copyOfRange(VALUES + i * valueLength, VALUES + (i + 1) * valueLength))) {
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
