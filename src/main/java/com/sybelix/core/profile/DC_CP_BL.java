package com.sybelix.core.profile;

import com.beldevex.mastercard.mobile_api.payment.cld.CLD;

// Business logic of a card profile: layout and settings.
public class DC_CP_BL {
    public CLD cardLayoutDescription;
    public int CVM_ResetTimeout;
    public int dualTapResetTimeout;
    // cardholder validator type: "PIN" asks for the PIN before each payment, anything else does not
    public String cardholderValidator;

    public CLD getCardLayoutDescription() {
        return cardLayoutDescription;
    }

    public int getCVM_ResetTimeout() {
        return CVM_ResetTimeout;
    }

    public int getDualTapResetTimeout() {
        return dualTapResetTimeout;
    }

    public String getCardholderValidator() {
        return cardholderValidator;
    }
}
