package com.sybelix.core.card;

import com.sybelix.mobile_api.bytes.ApduBuffer;

// Verifies the cardholder before a payment, then hands the UMD session key on.
// Type "PIN" (DC_CP_BL.cardholderValidator) asks the card listener for the PIN first; any other type validates at once.
public class CardholderValidator {
    public CardListener cardListener;
    private final boolean pinRequired;

    public CardholderValidator() {
        this(null);
    }

    public CardholderValidator(String type) {
        this.pinRequired = "PIN".equals(type);
    }

    public void validate(final ApduBuffer umdKey, final ValidationCallback callback) {
        if (pinRequired && cardListener != null) {
            cardListener.onPINRequired(new PINListener() {
                @Override
                public void pinEntered(ApduBuffer pin) {
                    callback.onValidated(umdKey);
                }
            });
            return;
        }
        callback.onValidated(umdKey);
    }
}
