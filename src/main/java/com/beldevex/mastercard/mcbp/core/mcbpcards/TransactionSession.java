package com.beldevex.mastercard.mcbp.core.mcbpcards;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.card.ValidationCallback;
import com.sybelix.lde.data.SessionKey;
import com.sybelix.mobile_api.bytes.ApduBuffer;

// After cardholder validation: arms the Mastercard kernel with the SUK's keys and ATC.
final class TransactionSession implements ValidationCallback {

    final McbpCoreCard card;
    final SessionKey credentials;
    final TransactionInformation info;

    TransactionSession(McbpCoreCard card, SessionKey credentials, TransactionInformation info) {
        this.card = card;
        this.credentials = credentials;
        this.info = info;
    }

    @Override
    public void onValidated(ApduBuffer umdKey) {
        card.getListener().processTransaction(credentials(umdKey, credentials), new KernelTransactionCallback(this),
                info, true, true, true);
    }

    // Copies: the kernel wipes its credentials after each payment, the SUK stays intact.
    static CardCredentials credentials(ApduBuffer umdKey, SessionKey key) {
        return new CardCredentials(umdKey == null ? null : umdKey.clone(), key.getSK_MD().clone(),
                key.getATC().clone(), key.getIDN().clone());
    }
}
