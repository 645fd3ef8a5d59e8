package com.sybelix.core.profile;

import com.beldevex.hcelib.PaymentNetwork;
import com.sybelix.mobile_api.bytes.ApduBuffer;

// Digitized card profile (JSON keys = field names; ApduBuffer fields are hex strings).
public class DC_CP {
    public ApduBuffer DC_ID;
    public PaymentNetwork paymentNetwork;
    public DC_CP_BL mobileCardProfileBusinessLogic;
    public DC_CP_CBP mobileCardProfileMPPLite;
    public DC_CP_CBP mobileCardProfileVisaLite;

    public DC_CP() {
    }

    public ApduBuffer getDC_ID() {
        return DC_ID;
    }

    public PaymentNetwork getPaymentNetwork() {
        return paymentNetwork;
    }

    public DC_CP_BL getMobileCardProfileBusinessLogic() {
        return mobileCardProfileBusinessLogic;
    }

    public DC_CP_CBP getMobileCardProfileMPPLite() {
        return mobileCardProfileMPPLite;
    }

    public DC_CP_CBP getmobileCardProfileVisaLite() {
        return mobileCardProfileVisaLite;
    }
}
