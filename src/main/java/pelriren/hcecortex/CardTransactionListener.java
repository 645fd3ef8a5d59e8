/*
 * Card listener for the transport card. It forwards the contactless-ready, abort and completion
 * events to the app's TransactionListener. After a completed transaction it asks HceCortexServices
 * to send that card's transaction logs, keyed by the card's DC id. Unlike TransactionCardListener,
 * it runs no replenishment check after either outcome.
 */
package pelriren.hcecortex;

import pelriren.hcecortex.userInterface.TransactionListener;

import com.beldevex.hcelib.CBPCard;
import com.sybelix.core.card.CardListener;
import com.sybelix.core.card.PINListener;
import com.sybelix.userinterface.DisplayTransactionInfo;

final class CardTransactionListener implements CardListener {

    final HceCortexServices owner;

    final TransactionListener listener;

    /**
     * Kept so that completion can read the card's getDcId for the log report.
     */
    final CBPCard transportCard;

    CardTransactionListener(HceCortexServices hceCortexServices, TransactionListener transactionListener, CBPCard card) {
        this.owner = hceCortexServices;
        this.listener = transactionListener;
        this.transportCard = card;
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
    }

    @Override
    public final void onTransactionCompleted(DisplayTransactionInfo displayTransactionInfo) {

        this.listener.onTransactionCompleted(displayTransactionInfo);
        // Runs after the UI callback, so the app hears of completion first. The report call marks
        // the card's sending status as 1 before its session starts, and checkPendingRequest later
        // acts on that status.
        this.owner.sendTransactionLogsReport(this.transportCard.getDcId());
    }
}
