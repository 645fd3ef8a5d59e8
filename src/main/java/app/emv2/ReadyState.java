/*
 * Holds the kernel state after initCard has stored credentials. It accepts no new setup and
 * answers APDUs with a status word. Its only way out is back to InitializedState through abort,
 * which selectApplication also triggers.
 */
package app.emv2;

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
import kernel.KernelContext;
import kernel.KernelResult;

public final class ReadyState implements CardKernel {

	private final KernelContext context;
	private final EmvSession handler;

	public ReadyState(KernelContext context, EmvSession handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public ReturnCode initCard(CardCredentials cardInfo) {
		return ReturnCode.STATE_ERROR;
	}

	@Override
	public ReturnCode startTransaction(CardCredentials cardInfo, KernelResponseListener responseListener,
			TransactionInformation information, boolean contactMode, boolean offlineOnly, boolean extraOption) {
		return ReturnCode.STATE_ERROR;
	}

	@Override
	public ReturnCode loadProfile(DC_CP_CBP profile) {
		return ReturnCode.STATE_ERROR;
	}

	@Override
	public KernelResult selectApplication(ApplicationSelectionData selectionData) {
		// Selection is not supported from here, so the card data is wiped and the state rolled
		// back before the incompatible-profile result is returned. The caller therefore sees both
		// an error and a reset kernel.
		abort();
		return new KernelResult(ReturnCode.ERROR_INCOMPATIBLE_PROFILE, null);
	}

	@Override
	public ReturnCode abort() {
		// Card data is wiped before the new state is built. The new InitializedState writes the
		// same profile back into the context, so the profile survives the abort.
		context.wipeCardInfo();
		context.state = new InitializedState(context, handler, context.profile);
		return ReturnCode.OK;
	}

	@Override
	public StateValue getState() {
		return StateValue.RPReady;
	}

	@Override
	public ApduBuffer processApdu(ApduBuffer commandApdu) {
		// 0x6985: conditions of use not satisfied
		return BufferFactory.INSTANCE.fromStatusWord(27013);
	}
}
