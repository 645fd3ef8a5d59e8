/*
 * Card listener for the shopping card. It forwards contactless-ready, abort and completion events
 * to the app's TransactionListener. After either an abort or a completion it runs the impl's
 * replenishment check.
 */
package pelriren.hcecortex;

import pelriren.hcecortex.userInterface.TransactionListener;

import com.sybelix.core.card.CardListener;
import com.sybelix.core.card.PINListener;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class TransactionCardListener implements CardListener {

    final HceCortexServices owner;

    final TransactionListener listener;

    TransactionCardListener(HceCortexServices hceCortexServices, TransactionListener transactionListener) {
        this.owner = hceCortexServices;
        this.listener = transactionListener;
    }

    @Override
    public final void onContactLessReady() {
        this.listener.onContactLessReady();
    }

    @Override
    public final void onPINRequired(PINListener pinListener) {
        // no PIN is entered on the cardholder's behalf: the card stays unverified
    }

    @Override
    public final void onTransactionAbort(DisplayTransactionInfo displayTransactionInfo) {
        this.listener.onTransactionAbort(displayTransactionInfo);
        // The UI is notified first, then the replenishment check runs, so it follows every
        // transaction outcome, failed ones included.
        this.owner.hceCortexServiceImpl.checkReplenishment();
    }

    @Override
    public final void onTransactionCompleted(DisplayTransactionInfo displayTransactionInfo) {
        this.listener.onTransactionCompleted(displayTransactionInfo);
        // Same order as on abort. Unlike the transport-card listener, no transaction-log report is
        // sent here.
        this.owner.hceCortexServiceImpl.checkReplenishment();
    }
}
