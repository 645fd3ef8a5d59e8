package emv.session;

import app.emv2.EmvSession;
import app.emv2.StoppedState;
import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ContextType;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.profile.DC_CP_CBP;
import emv.tlv.SessionContext;
import kernel.KernelContext;
import kernel.TransactionBase;

// The Visa card's kernel session: the app.emv2 states over one kernel context.
public final class ContactlessSession extends TransactionBase {

	public final String dcId;
	public final KernelContext flow = new KernelContext();
	private final EmvSession engine;

	public ContactlessSession(String dcId, SessionContext cache) {
		this.dcId = dcId;
		this.engine = new EmvSession(cache);
	}

	public ReturnCode initSession(DC_CP_CBP profile) {
		flow.state = new StoppedState(flow, engine);
		return flow.state.loadProfile(profile);
	}

	public ReturnCode startTransaction(CardCredentials cardInfo, KernelResponseListener responseListener,
			TransactionInformation information, boolean contactMode, boolean offlineOnly, boolean extraOption) {
		return flow.state.startTransaction(cardInfo, responseListener, information, contactMode, offlineOnly,
				extraOption);
	}

	// Stop or link loss: an armed payment whose application was never selected has failed
	public ReturnCode completeTransaction() {
		if (flow.state.getState() == StateValue.CLNotSelected) {
			TransactionContext context = flow.getTransactionData().transactionContext;
			context.contextType = ContextType.CONTEXT_CONFLICT;
			flow.getTransactionData().responseListener.onTransactionFailure(context);
		}
		return flow.state.abort();
	}

	public static boolean isEnabled() {
		return true;
	}
}
