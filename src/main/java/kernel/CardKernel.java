package kernel;

import com.sybelix.core.card.CardInformation;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.mobile_api.bytes.ApduBuffer;

public interface CardKernel
{

	ReturnCode initCard(CardInformation cardInfo);

	ReturnCode startTransaction(CardInformation cardInfo,
			com.sybelix.core.mobilekernel.KernelRequest kernelRequest,
			TransactionInformation transactionInformation, boolean pinEntered, boolean onlineAllowed,
			boolean remotePayment);

	ReturnCode loadProfile(DC_CP_CBP profile);

	KernelResult selectApplication(com.sybelix.core.mobilekernel.KernelSelectRequest selectRequest);

	ReturnCode abort();

	StateValue getState();

	ApduBuffer processApdu(ApduBuffer apdu);
}
