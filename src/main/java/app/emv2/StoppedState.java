/*
 * Holds the kernel state after a session has been stopped. Only loadProfile leads anywhere; every
 * other call returns STATE_ERROR or an error status word.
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

public final class StoppedState implements CardKernel {

	private final KernelContext context;
	private final EmvSession handler;

	public StoppedState(KernelContext context, EmvSession handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public ReturnCode initCard(CardCredentials cardInfo) {
		return ReturnCode.STATE_ERROR;
	}

	@Override
	public ReturnCode startTransaction(CardCredentials cardInfo, KernelResponseListener responseListener,
			TransactionInformation transactionInformation, boolean contactMode, boolean offlineOnly, boolean extraOption) {
		return ReturnCode.STATE_ERROR;
	}

	@Override
	public ReturnCode loadProfile(DC_CP_CBP profile) {
		// A null profile is refused because InitializedState stores it in the shared context, and
		// its methods then read it without a check.
		if (profile == null) {
			return ReturnCode.ERROR_INVALID_INPUT;
		}

		// The handler given at construction is passed on unchanged, so the new InitializedState
		// and the states it creates share it.
		context.state = new InitializedState(context, handler, profile);
		return ReturnCode.OK;
	}

	@Override
	public KernelResult selectApplication(ApplicationSelectionData selectionData) {
		return new KernelResult(ReturnCode.STATE_ERROR);
	}

	@Override
	public ReturnCode abort() {
		return ReturnCode.STATE_ERROR;
	}

	@Override
	public StateValue getState() {
		return StateValue.RPStoped;
	}

	@Override
	public ApduBuffer processApdu(ApduBuffer commandApdu) {
		// 0x6985: conditions of use not satisfied
		return BufferFactory.INSTANCE.fromStatusWord(27013);
	}
}
