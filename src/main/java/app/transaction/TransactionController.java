package app.transaction;

import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.card.TransactionParameters;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.mobilekernel.MobileKernel;

import app.contactless.CardContext;
import app.contactless.CardSessionState;

import kernel.TransactionBase;

public final class TransactionController extends TransactionBase {
    public final CardContext session = new CardContext();

    public final ReturnCode processTransaction(TransactionParameters transactionParameters, MobileKernel kernel, TransactionInformation variables, boolean u, boolean v, boolean w) {
        return session.state.processTransaction(transactionParameters, kernel, variables, u, v, w);
    }

    public final ReturnCode startTransaction(DC_CP_CBP selectedAID) {
        this.session.state = new CardSessionState(this.session);
        return this.session.state.startTransaction(selectedAID);
    }

    public final ReturnCode resumeTransaction() {
        // Not selected yet: reset the selection state before resuming
        if (this.session.state.getStateValue() == StateValue.CLNotSelected) {
            this.session.getKernelState().selectionState.reset(this.session.getKernelState().defaults);
        }
        return this.session.state.resumeTransaction();
    }
}
