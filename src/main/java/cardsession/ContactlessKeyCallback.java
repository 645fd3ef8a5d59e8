/*
 * Continues ContactlessCard.startContactless once the cardholder validator accepts the session
 * key. It builds credentials from the validated command APDU, the key's SK_MD and IDN, and the
 * card key bytes from the store. It then starts a transaction on the card's session with
 * contactMode, offlineOnly and extraOption all true. Results go to a TransactionResultListener
 * that reaches the card through this object.
 */
package cardsession;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.card.ValidationCallback;
import com.sybelix.lde.data.SessionKey;
import com.sybelix.mobile_api.bytes.ApduBuffer;

final class ContactlessKeyCallback implements ValidationCallback {

    final ContactlessCard card;
    final SessionKey sessionKey;
    final TransactionInformation information;

    ContactlessKeyCallback(ContactlessCard card, SessionKey key, TransactionInformation information) {
        this.card = card;
        this.sessionKey = key;
        this.information = information;
    }

    @Override
    public void onValidated(ApduBuffer commandAPDU) {
        CardCredentials cardInfo = new CardCredentials(commandAPDU,
                sessionKey.getSK_MD(),
                card.store.getCardKeyBytes(card.getDcId()), 
                sessionKey.getIDN());
        card.session.startTransaction(cardInfo, 
                new TransactionResultListener(this),
                information, true, true, true);
    }
}
