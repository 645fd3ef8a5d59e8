package com.sybelix.core.mobilekernel;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public final class MobileKernelOutput {
    public ApduBuffer track2EquivalentData;
    public ApduBuffer PAN;
    public ApduBuffer panSequenceNumber;
    public ApduBuffer AIP;
    public ApduBuffer applicationExpiryDate;
    public boolean remotePayment;
    public final CryptogramOutput cryptogramOutput = new CryptogramOutput();

    public static final class CryptogramOutput {
        public ApduBuffer ATC;
        public ApduBuffer issuerApplicationData;
        public ApduBuffer cryptogram;
        public byte cid;
    }
}
