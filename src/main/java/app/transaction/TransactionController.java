/*
 * Drives a card transaction through a CardContext whose state object is replaced on each start.
 * startTransaction must run first: it installs a fresh CardSessionState and loads the profile.
 * processTransaction and resumeTransaction then act on that installed state. resumeTransaction
 * always ends by aborting the state. If the card was never selected, it also reports the pending
 * transaction to its listener as a failure.
 */
package app.transaction;

import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.core.mobilekernel.KernelResponseListener;

import app.contactless.CardContext;
import app.contactless.CardSessionState;

import kernel.TransactionBase;
import kernel.TransactionData;

public final class TransactionController extends TransactionBase {
    /**
     * The field is final, but its state field is swapped by every startTransaction call, so
     * earlier states are dropped.
     */
    public final CardContext session = new CardContext();

    public final ReturnCode processTransaction(CardCredentials cardCredentials, KernelResponseListener responseListener, TransactionInformation transactionInfo, boolean contactMode, boolean offlineOnly, boolean extraOption) {
        return session.state.startTransaction(cardCredentials, responseListener, transactionInfo, contactMode, offlineOnly, extraOption);
    }

    public final ReturnCode startTransaction(DC_CP_CBP profile) {
        this.session.state = new CardSessionState(this.session);
        return this.session.state.loadProfile(profile);
    }

    public final ReturnCode resumeTransaction() {
        // Not selected yet: the armed payment did not happen, report it as failed (the abort below wipes the data)
        if (this.session.state.getState() == StateValue.CLNotSelected) {
            TransactionData data = this.session.getTransactionData();
            TransactionContext failed = data.transactionContext;
            KernelResponseListener listener = data.responseListener;
            // The pending context and listener are read before this swap, so the object passed to
            // onTransactionFailure is the one the transaction used and not whatever abort leaves
            // behind.
            data.transactionContext = new TransactionContext();
            ReturnCode code = this.session.state.abort();
            listener.onTransactionFailure(failed);
            return code;
        }
        return this.session.state.abort();
    }
}
