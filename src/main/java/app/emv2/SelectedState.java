package app.emv2;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.ApplicationSelectionData;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import kernel.CardKernel;
import kernel.KernelContext;
import kernel.KernelResult;

// Payment application selected: answers GPO with the payment data and the cryptogram.
public final class SelectedState implements CardKernel {

	private final KernelContext context;
	private final EmvSession handler;

	public SelectedState(KernelContext context, EmvSession handler) {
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
		return new KernelResult(ReturnCode.STATE_ERROR);
	}

	@Override
	public ReturnCode abort() {
		return handler.abort(context);
	}

	@Override
	public StateValue getState() {
		return StateValue.CLSelected;
	}

	@Override
	public ApduBuffer processApdu(ApduBuffer command) {
		ApduBuffer error = EmvSession.checkCommand(command);
		if (error != null) {
			return error;
		}
		switch (command.getByte(1)) {
		case (byte) 0xA4:
			return handler.select(context, command);
		case (byte) 0xA8:
			return getProcessingOptions(command);
		case (byte) 0xB2:
			return EmvSession.readRecord(context, command);
		}
		return EmvSession.status(27013);
	}

	// GPO: 80 A8 00 00 Lc 83 L <PDOL data> (00)
	private ApduBuffer getProcessingOptions(ApduBuffer command) {
		if (command.getLength() < 5) {
			return EmvSession.status(26368);
		}
		if (command.getByte(2) != 0 || command.getByte(3) != 0) {
			return EmvSession.status(27270);
		}
		int lc = command.getByte(4) & 0xFF;
		if (lc < 2 || command.getLength() < 5 + lc) {
			return EmvSession.status(26368);
		}
		if (command.getByte(5) != (byte) 0x83) {
			return EmvSession.status(27013);
		}
		if ((command.getByte(6) & 0xFF) != lc - 2) {
			return EmvSession.status(26368);
		}
		ApduBuffer response = handler.processingOptions(context, command.copyOfRange(7, 5 + lc));
		if (response == null) {
			return EmvSession.status(27013);
		}
		context.state = new CommandProcessState(context, handler);
		return response;
	}
}
