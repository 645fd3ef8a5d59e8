/*
 * Contract for a card kernel: it takes card credentials and a profile, selects an application,
 * runs a transaction, processes APDUs, and reports or aborts its state. Most calls answer with a
 * ReturnCode.
 */
package kernel;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.mobile_api.bytes.ApduBuffer;

public interface CardKernel
{

	ReturnCode initCard(CardCredentials cardInfo);

	/**
	 * Alongside the listener and transaction information, three flags say whether a PIN was
	 * entered, whether going online is allowed, and whether the payment is remote.
	 */
	ReturnCode startTransaction(CardCredentials cardInfo,
			com.sybelix.core.mobilekernel.KernelResponseListener responseListener,
			TransactionInformation transactionInformation, boolean pinEntered, boolean onlineAllowed,
			boolean remotePayment);

	ReturnCode loadProfile(DC_CP_CBP profile);

	/**
	 * Selection returns a KernelResult so that kernel output can travel with the return code.
	 */
	KernelResult selectApplication(com.sybelix.core.mobilekernel.ApplicationSelectionData selectRequest);

	ReturnCode abort();

	StateValue getState();

	ApduBuffer processApdu(ApduBuffer apdu);
}
