/*
 * Models the stopped state of a card session, in which only a profile load is accepted. Each other
 * kernel call is refused: most return STATE_ERROR, selectApplication wraps that code in a
 * KernelResult, and processApdu answers with a status word. A valid loadProfile changes state by
 * writing a new RemoteInitState into the shared CardContext, built from the same context and the
 * given profile. getState reports RPStoped.
 */
package app.contactless;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.ApplicationSelectionData;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import kernel.CardKernel;
import kernel.KernelResult;

public final class CardSessionState implements CardKernel {

    /**
     * Shared context whose state field holds the current kernel state; this class only ever writes
     * to it.
     */
    private final CardContext session;

    public CardSessionState(CardContext session) {
        this.session = session;
    }

    @Override
    public final ReturnCode initCard(CardCredentials params) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final ReturnCode startTransaction(
            CardCredentials cardCredentials,
            KernelResponseListener responseListener,
            TransactionInformation transactionInfo,
            boolean contactMode,
            boolean offlineOnly,
            boolean extraOption
    ) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final ReturnCode loadProfile(DC_CP_CBP params) {
        // A null profile is rejected and the context keeps this state.
        if (params == null)
            return ReturnCode.ERROR_INVALID_INPUT;

        // Leaving this state means replacing the context's state object; this instance itself is
        // left unchanged.
        session.state = new RemoteInitState(session, params);
        return ReturnCode.OK;
    }

    @Override
    public final KernelResult selectApplication(ApplicationSelectionData params) {
        return new KernelResult(ReturnCode.STATE_ERROR);
    }

    @Override
    public final ReturnCode abort() {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final StateValue getState() {
        return StateValue.RPStoped;
    }

    @Override
    public final ApduBuffer processApdu(ApduBuffer commandApdu) {
        // status word 0x6985: conditions of use not satisfied
        return BufferFactory.instance.fromShort(0x6985);
    }
}
