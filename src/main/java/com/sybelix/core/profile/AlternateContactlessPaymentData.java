package com.sybelix.core.profile;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public class AlternateContactlessPaymentData {
    public ApduBuffer AID;
    public ApduBuffer paymentFCI;
    public ApduBuffer GPO_Response;

    public ApduBuffer getAID() {
        return AID;
    }

    public ApduBuffer getPaymentFCI() {
        return paymentFCI;
    }

    public ApduBuffer getGPO_Response() {
        return GPO_Response;
    }
}
