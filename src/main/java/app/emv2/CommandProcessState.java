package app.emv2;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.ApplicationSelectionData;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import java.util.Set;
import kernel.CardKernel;
import kernel.KernelContext;
import kernel.KernelResult;
import kernel.TransactionData;

// After GPO: answers READ RECORD; once the terminal has read every record of the AFL the payment is done.
public final class CommandProcessState implements CardKernel {

	private final KernelContext context;
	private final EmvSession handler;
	// AFL records (SFI << 8 | record number) not read yet
	private final Set<Integer> pending;
	private boolean reported;

	public CommandProcessState(KernelContext context, EmvSession handler) {
		this.context = context;
		this.handler = handler;
		this.pending = EmvSession.aflRecords(context.profile);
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
		return StateValue.CLCommandProcess;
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
		case (byte) 0xB2:
			ApduBuffer response = EmvSession.readRecord(context, command);
			if (response.getLength() > 2) {
				pending.remove((command.getByte(3) & 0xFF) >>> 3 << 8 | (command.getByte(2) & 0xFF));
			}
			if (pending.isEmpty() && !reported) {
				reported = true;
				TransactionData txdata = context.getTransactionData();
				txdata.responseListener.onTransactionSuccess(txdata.transactionContext);
			}
			return response;
		}
		// 0x6985: conditions of use not satisfied
		return EmvSession.status(27013);
	}
}
