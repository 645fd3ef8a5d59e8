/*
 * Serves as the default card listener that ContactlessCard.activateContactlessIfNeeded creates. On
 * abort or completion it stamps today's date into the session's transaction context and appends
 * that context to the card's transaction log. The ready and PIN callbacks do nothing.
 */
package cardsession;

import app.core.DateUtil;
import com.sybelix.core.card.CardListener;
import com.sybelix.core.card.PINListener;
import com.sybelix.lde.TransactionLog;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class CardEventListener implements CardListener {

    final ContactlessCard card;

    CardEventListener(ContactlessCard card) {
        this.card = card;
    }

    @Override
    public void onContactLessReady() {
    }

    @Override
    public void onPINRequired(PINListener listener) {
    }

    @Override
    public void onTransactionAbort(DisplayTransactionInfo info) {
        card.session.flow.getTransactionData().transactionContext.transactionDate = DateUtil.todayBcd();
        card.store.addToLog(TransactionLog.fromTransactionContext(card.getDcId(), card.session.flow.getTransactionData().transactionContext, false, false));
    }

    @Override
    public void onTransactionCompleted(DisplayTransactionInfo info) {
        card.session.flow.getTransactionData().transactionContext.transactionDate = DateUtil.todayBcd();
        card.store.addToLog( TransactionLog.fromTransactionContext(card.getDcId(), card.session.flow.getTransactionData().transactionContext, false, false));
        // Clearing the card's listener after a completed transaction means later
        // notifyTransactionFailed calls find no listener and skip the abort notice. The abort path
        // leaves the listener set.
        card.cardListener = null;
    }
}
