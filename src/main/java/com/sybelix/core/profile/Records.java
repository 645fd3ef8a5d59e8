package com.sybelix.core.profile;

import com.sybelix.mobile_api.bytes.ApduBuffer;

// One record the card answers to READ RECORD (SFI, record number).
public class Records {
    public byte recordNumber;
    public byte SFI;
    public ApduBuffer recordValue;

    public byte getRecordNumber() {
        return recordNumber;
    }

    public byte getSFI() {
        return SFI;
    }

    public ApduBuffer getRecordValue() {
        return recordValue;
    }
}
