package app.emv;

import com.sybelix.mobile_api.bytes.ApduBuffer;

// A command APDU as read by READ RECORD: data = the APDU, the third byte = P1 = record number.
public final class RawTemplate {
    public final ApduBuffer data;

    public RawTemplate(ApduBuffer apdu) {
        this.data = apdu;
    }

    public byte getThirdByte() {
        return data.getByte(2);
    }
}
