/*
 * Presents a stored card for contactless payment and drives one ContactlessSession for it.
 * Activation reads the card profile from the store, creates the session once, initializes it and
 * hands the card listener to the first cardholder validator. A start fetches session keys from the
 * store and asks that validator to check SK_UMD; the validator's callback, ContactlessKeyCallback
 * or SessionKeyCallback, then starts the transaction on the session. processApdu forwards each
 * command to the session's current state, and deactivation or stopContactLess completes the
 * transaction.
 */
package cardsession;

import app.card.LdeOperations;
import app.emv2.CommandProcessState;
import app.emv2.StoppedState;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mobile_api.payment.cld.CLD;
import com.beldevex.mastercard.mobile_api.payment.cld.Text;
import com.sybelix.core.card.ActivateCLResultCode;
import com.sybelix.core.card.ActivateContactlessResult;
import com.sybelix.core.card.ActivateRemotePaymentResult;
import com.sybelix.core.card.CardListener;
import com.sybelix.core.card.ContextType;
import com.sybelix.core.card.MpinData;
import com.sybelix.core.card.RemotePaymentCallback;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StartContactlessResult;
import com.sybelix.core.card.StopContactlessResult;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.card.ValidationCallback;
import com.sybelix.core.mobilekernel.GetRPTransactionResultCode;
import com.sybelix.core.mobilekernel.GetTransactionRecordResult;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.mobilekernel.TransactionRecordQuery;
import com.sybelix.crypto.CryptoException;
import com.sybelix.lde.GetCardDC_CPResultCode;
import com.sybelix.lde.GetCardProfileResult;
import com.sybelix.lde.GetSessionKeysResult;
import com.sybelix.lde.GetSessionKeysReturnCodes;
import com.sybelix.lde.containers.CardContainer;
import com.sybelix.lde.data.SessionKey;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import emv.session.ContactlessSession;
import emv.tlv.SessionContext;

@SuppressWarnings("unused")
public final class ContactlessCard extends CBPCard implements ContactlessHost {

	/**
	 * Guards startContactlessIfNeeded against starting twice. It is set when a start begins and
	 * cleared on key failure or in processOnDeactivated.
	 */
	private boolean started = false;

	public LdeOperations store;
	public ContactlessSession session;
	public SessionContext cache;
	CardListener cardListener;

	private BufferFactory apduBytes = BufferFactory.INSTANCE;

	public ContactlessCard(String dcId, CardContainer contactlessCredentials, LdeOperations store) {
		super(dcId, contactlessCredentials);
		this.store = store;
		this.cache = new SessionContext();
	}

	@Override
	public boolean activateContactlessIfNeeded() {
		// With no session yet, a full activation runs with a new CardEventListener. A session left
		// in StoppedState is only reinitialized with its current profile, and any other state
		// counts as already active.
		if (session == null) {
			return activateContactless(new CardEventListener(this)).getCode() == ActivateCLResultCode.OK;
		}

		if(session.flow.state instanceof StoppedState){
			return session.initSession(session.flow.profile) == ReturnCode.OK;
		}

		return true;
	}

	@Override
	public boolean isReadyForContactlessTransaction() {
		// Zero remaining payments or a missing session rule a transaction out before the session's
		// global enabled flag is consulted.
		if(numberPaymentsLeft() == 0) return false;
		if(session == null) return false;
		if( session != null)
			return ContactlessSession.isEnabled();
		return true;
	}

	@Override
	public ContactlessSession getSession() {
		return session;
	}

	@Override
	public ActivateContactlessResult activateContactless(CardListener currentListener) {
		// All preconditions are checked before anything changes. The first cardholder validator
		// must exist because the listener is handed to it on success.
		if (store == null || currentListener == null || userInteractionContainer == null || this.getCHValidators() == null
				|| this.getCHValidators()[0] == null) {
			return new ActivateContactlessResult(ActivateCLResultCode.INTERNAL_ERROR, null);
		}
		// The listener is stored before the profile lookup, so it stays set even if the lookup or
		// session setup below fails.
		cardListener = currentListener;
		GetCardProfileResult container = store.getCardInfo(getDcId());
		if (container.code != GetCardDC_CPResultCode.OK) {
			return new ActivateContactlessResult(ActivateCLResultCode.INTERNAL_ERROR, null);
		}
		// The session is created once and then reused, but initSession runs on every activation
		// with the freshly read profile.
		if (session == null) {
			session = new ContactlessSession(getDcId(), this.cache);
		}
		if (session.initSession(container.profile) != ReturnCode.OK) {
			return new ActivateContactlessResult(ActivateCLResultCode.INTERNAL_ERROR, null);
		}
		getCHValidators()[0].cardListener = currentListener;

		return new ActivateContactlessResult(ActivateCLResultCode.OK, session);
	}

	@Override
	public ActivateRemotePaymentResult activateRemotePayment(MpinData mpinData,
															 RemotePaymentCallback callback) throws CryptoException {
		return ActivateRemotePaymentResult.INTERNAL_ERROR;
	}

	@Override
	public void deactivate() {
	}

	@Override
	public int getCVMResetTimeOut() {
		return this.userInteractionContainer.settings.getCVM_ResetTimeout();
	}

	@Override
	public CLD getCardLayout() {
		return this.userInteractionContainer.layoutDescription;
	}

	@Override
	public CardListener getCardListener() {
		return this.cardListener;
	}

	@Override
	public int getDualTapTimeOut() {
		return this.userInteractionContainer.settings.getDualTapResetTimeout();
	}

	@Override
	public String getMaskedPan() {
		// The masked PAN is read as the third text item on the front side of the card layout. The
		// layout must therefore hold a Text at index 2.
		return ((Text) getCardLayout().getFrontSide().getText().get(2)).getTextValue();
	}

	@Override
	public GetTransactionRecordResult getTransactionRecord(TransactionRecordQuery p) {
		return new GetTransactionRecordResult(GetRPTransactionResultCode.INTERNAL_ERROR, null);
	}

	@Override
	public boolean isInitialized() {
		return this.session != null;
	}

	@Override
	public boolean isSuspend() {
		return this.userInteractionContainer.status == 1;
	}

	@Override
	public int maxPaymentCount() {
		return this.userInteractionContainer.fetchIndex;
	}

	@Override
	public void notifyTransactionFailed() {
		if(this.cardListener != null)
			this.cardListener.onTransactionAbort(new FailedTransactionInfo(this));
	}

	@Override
	public int numberPaymentsLeft() {
		return this.userInteractionContainer.sukCount;
	}

	@Override
	public ApduBuffer processApdu(ApduBuffer apdu) {
		// The session must exist before APDUs arrive, since it is used here without a check. The
		// current state handles the command first, so the ATC stored afterwards is whatever that
		// state left in the transaction context. It is stored only after get-processing-option
		// contexts of the MSD or QVSDC kind.
		ApduBuffer result = session.flow.state.processApdu(apdu);
		if(session.flow.getTransactionData().transactionContext.contextType == ContextType.GET_PROCESSING_OPTION_MSD ||
				session.flow.getTransactionData().transactionContext.contextType == ContextType.GET_PROCESSING_OPTION_QVSDC ){
			store.addCredentials(session.dcId, session.flow.getTransactionData().transactionContext.ATC);
		}


		return result;
	}

	@Override
	public void processOnDeactivated() {
		if (session != null) {
			// A deactivation during CommandProcessState returns at once, leaving the transaction
			// running and started still set. startContactlessIfNeeded then stays blocked until a
			// later deactivation clears the flag.
			if (session.flow.state instanceof CommandProcessState) {
				return;
			} 

			// When completing the transaction succeeds, the interruption is reported to the
			// listener as a failed transaction.
			if (this.session.completeTransaction() == ReturnCode.OK) {
				this.notifyTransactionFailed();
			}
		}

		this.started = false;
	}

	@Override
	public void setCardListener(CardListener currentListener) {
		// The listener is kept both here and on the first cardholder validator, so both
		// notification paths reach the same object.
		cardListener = currentListener;
		getCHValidators()[0].cardListener = currentListener;
	}

	@Override
	public StartContactlessResult startContactless(TransactionInformation transactionInformation) throws CryptoException {

		 if (this.store == null || this.userInteractionContainer == null
				 || this.getCHValidators() == null || this.getCHValidators()[0] == null) {
			 return StartContactlessResult.INTERNAL_ERROR;
		 }

		// A CryptoException is printed and then handled like a non-OK result, which gives
		// INTERNAL_ERROR.
		GetSessionKeysResult result = null;
		try {
			result = store.getSessionKeysSafe(this.getDcId());
		} catch (CryptoException e) {
			e.printStackTrace();
		}

		if(result == null || result.code != GetSessionKeysReturnCodes.OK){
			return StartContactlessResult.INTERNAL_ERROR;
		}

		SessionKey key = result.sessionKey;
		ValidationCallback callback = new ContactlessKeyCallback(this,key, transactionInformation);

		// OK means only that validation was requested. The transaction itself starts later in
		// ContactlessKeyCallback.onValidated, and its outcome reaches TransactionResultListener.
		getCHValidators()[0].validate(key.getSK_UMD(), callback);
		
		return StartContactlessResult.OK;
	}

	@Override
	public void startContactlessIfNeeded(KernelResponseListener responseListener, TransactionInformation transactionInformation, boolean contactMode, boolean offlineOnly, boolean extraOption) {

		// Without a session nothing can start, and an attempt already under way turns later calls
		// into no-ops.
		if (session == null || started) {
			return;
		}
		started = true;

		GetSessionKeysResult result = null;
		try {
			result = store.getSessionKeysSafe(this.getDcId());
		} catch (CryptoException e) {
		}

		if(result == null || result.code != GetSessionKeysReturnCodes.OK){
			// On key failure the flag is cleared so a later call can try again. A CryptoException
			// is silently treated the same way.
			started = false;
			return;
		}

		SessionKey key = result.sessionKey;

		SessionKeyCallback callback = new SessionKeyCallback(this,
			key, responseListener, transactionInformation,
				contactMode, offlineOnly, extraOption);

		// From here started stays true until processOnDeactivated resets it, even after the
		// transaction ends.
		getCHValidators()[0].validate(key.getSK_UMD(), callback);
	}

	@Override
	public StopContactlessResult stopContactLess() {
		if (session == null) {
			return StopContactlessResult.ERROR_UNINITIALIZED;
		}
		
		ReturnCode returnCode = session.completeTransaction();
		// STATE_ERROR is accepted as success, so stopping a session that has no transaction to
		// complete still reports OK.
		if (returnCode == ReturnCode.OK || 
			returnCode == ReturnCode.STATE_ERROR) {
			return StopContactlessResult.OK;
		}

		return StopContactlessResult.INTERNAL_ERROR;
	}
}
