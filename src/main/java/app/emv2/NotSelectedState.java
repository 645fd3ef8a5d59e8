package app.emv2;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.ApplicationSelectionData;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import kernel.CardKernel;
import kernel.KernelContext;
import kernel.KernelResult;

// Armed for a tap, payment application not selected yet: answers SELECT PPSE and SELECT AID.
public final class NotSelectedState implements CardKernel {

	private final KernelContext context;
	private final EmvSession handler;

	public NotSelectedState(KernelContext context, EmvSession handler) {
		this.context = context;
		this.handler = handler;
		// each payment reports its own context
		context.getTransactionData().transactionContext = new TransactionContext();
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
		return new KernelResult(ReturnCode.STATE_ERROR);
	}

	@Override
	public ReturnCode abort() {
		return handler.abort(context);
	}

	@Override
	public StateValue getState() {
		return StateValue.CLNotSelected;
	}

	@Override
	public ApduBuffer processApdu(ApduBuffer command) {
		ApduBuffer error = EmvSession.checkCommand(command);
		if (error != null) {
			return error;
		}
		if (command.getByte(1) == (byte) 0xA4) {
			return handler.select(context, command);
		}
		// 0x6985: conditions of use not satisfied
		return EmvSession.status(27013);
	}
}
