/*
 * Receives the outcome of a transaction that ContactlessKeyCallback started, and reaches the card
 * through that callback. Both outcomes append the transaction context to the card's log and record
 * a card interaction in the store before notifying the card listener. The failure path also moves
 * the session's flow to StoppedState, so the next activateContactlessIfNeeded reinitializes it.
 * Clearing the card listener afterwards stops later failure notices from reaching it.
 */
package cardsession;

import app.core.DateUtil;
import app.emv2.StoppedState;
import com.beldevex.mastercard.mcbp.userinterface.UIMCBPHelper;
import com.sybelix.core.card.ContextType;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.lde.TransactionLog;
import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class TransactionResultListener implements KernelResponseListener {

    final ContactlessKeyCallback sessionCallback;

    TransactionResultListener(ContactlessKeyCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    @Override
    public void onTransactionSuccess(TransactionContext result) {
        sessionCallback.card.store.addToLog(
                TransactionLog.fromTransactionContext(sessionCallback.card.getDcId(),
                        result,
                        false, false));
        sessionCallback.card.store.updateCardInteraction(
                new DefaultByteArrayImpl(
                        sessionCallback.card.getDcId()));

        if (sessionCallback.card.cardListener != null) {
            DisplayTransactionInfo displayInfo
                    = UIMCBPHelper.getDisplayableTransactionInformation(result);

            sessionCallback.card.cardListener.onTransactionCompleted(displayInfo);
            sessionCallback.card.cardListener = null;
        }
    }

    @Override
    public void onTransactionFailure(TransactionContext result) {

        // A context without an ATC is given the card key bytes from the store, so the log entry
        // has a value there.
        if (result.ATC == null) {
            result.ATC = sessionCallback.card.store.getCardKeyBytes(sessionCallback.card.getDcId());
        }

        result.transactionDate = DateUtil.todayBcd();
        // The context is dated today and marked as a conflict before logging, so the log shows the
        // failure rather than whatever context type the kernel reached.
        result.contextType = ContextType.CONTEXT_CONFLICT;

        sessionCallback.card.store.addToLog(
                TransactionLog.fromTransactionContext(sessionCallback.card.getDcId(),
                        result,
                        false, false));

        sessionCallback.card.store.updateCardInteraction(
                new DefaultByteArrayImpl(
                        sessionCallback.card.getDcId()));

        // The abort notice and the move to StoppedState happen only while a listener is set. With
        // no listener, the session state is left unchanged.
        if (sessionCallback.card.cardListener != null) {
            sessionCallback.card.cardListener.onTransactionAbort(new FailedDisplayInfo(this));
            sessionCallback.card.session.flow.state = new StoppedState(sessionCallback.card.session.flow, null);
            sessionCallback.card.cardListener = null;
        }

    }

    @Override
    public void onReady() {
        // The card listener is used without a check, so one must be set before the kernel reports
        // ready.
        sessionCallback.card.cardListener.onContactLessReady();
    }
}
