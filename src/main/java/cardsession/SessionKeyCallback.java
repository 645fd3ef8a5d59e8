/*
 * Continues ContactlessCard.startContactlessIfNeeded once the cardholder validator accepts the
 * session key. It carries the caller's listener, transaction information and mode flags across the
 * asynchronous validation, then replays them unchanged into the session's startTransaction.
 */
package cardsession;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.card.ValidationCallback;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.lde.data.SessionKey;
import com.sybelix.mobile_api.bytes.ApduBuffer;

final class SessionKeyCallback implements ValidationCallback {

    final ContactlessCard card;
    final SessionKey sessionKey;
    final KernelResponseListener responseListener;
    final TransactionInformation information;
    final boolean contactMode, offlineOnly, extraOption;

    SessionKeyCallback(ContactlessCard card,
            SessionKey key,
            KernelResponseListener responseListener,
            TransactionInformation information,
            boolean contactMode, boolean offlineOnly, boolean extraOption) {
        this.card = card;
        this.sessionKey = key;
        this.responseListener = responseListener;
        this.information = information;
        this.contactMode = contactMode;
        this.offlineOnly = offlineOnly;
        this.extraOption = extraOption;
    }

    @Override
    public void onValidated(ApduBuffer commandAPDU) {
        // Unlike ContactlessKeyCallback, this passes null as the first argument instead of the
        // validated command APDU. The key material comes from the session key and the store in the
        // same way as there.
        CardCredentials cardInfo
                = new CardCredentials(null,
                        sessionKey.getSK_MD(),
                        card.store.getCardKeyBytes(card.getDcId()),
                        sessionKey.getIDN());
        card.session.startTransaction(cardInfo, responseListener, information, contactMode, offlineOnly, extraOption);
    }
}
