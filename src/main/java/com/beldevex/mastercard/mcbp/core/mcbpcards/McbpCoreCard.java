package com.beldevex.mastercard.mcbp.core.mcbpcards;

import app.card.LdeOperations;
import app.transaction.TransactionController;
import com.beldevex.hcelib.CBPCard;
import com.beldevex.mastercard.mobile_api.payment.cld.CLD;
import com.beldevex.mastercard.mobile_api.payment.cld.Text;
import com.sybelix.core.card.ActivateCLResultCode;
import com.sybelix.core.card.ActivateContactlessResult;
import com.sybelix.core.card.ActivateRemotePaymentResult;
import com.sybelix.core.card.CardListener;
import com.sybelix.core.card.CardholderValidator;
import com.sybelix.core.card.MpinData;
import com.sybelix.core.card.PINListener;
import com.sybelix.core.card.RemotePaymentCallback;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StartContactlessResult;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.StopContactlessResult;
import com.sybelix.core.card.TransactionInformation;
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
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.userinterface.DisplayTransactionInfo;

// The Mastercard card: a TransactionController session over the app.contactless states.
public final class McbpCoreCard extends CBPCard {

    public LdeOperations lde;
    CardListener cardListener;
    private TransactionController session;

    public McbpCoreCard(String dcId, CardContainer container, LdeOperations lde) {
        super(dcId, container);
        this.lde = lde;
    }

    // The card's kernel session; null until activateContactless.
    public TransactionController getListener() {
        return session;
    }

    @Override
    public ActivateContactlessResult activateContactless(CardListener currentListener) {
        if (lde == null || currentListener == null || userInteractionContainer == null || getCHValidators() == null
                || getCHValidators()[0] == null) {
            return new ActivateContactlessResult(ActivateCLResultCode.INTERNAL_ERROR, null);
        }
        cardListener = currentListener;
        GetCardProfileResult container = lde.getCardInfo(getDcId());
        if (container.code != GetCardDC_CPResultCode.OK) {
            return new ActivateContactlessResult(ActivateCLResultCode.INTERNAL_ERROR, null);
        }
        if (session == null) {
            session = new TransactionController();
        }
        if (session.startTransaction(container.profile) != ReturnCode.OK) {
            return new ActivateContactlessResult(ActivateCLResultCode.INTERNAL_ERROR, null);
        }
        getCHValidators()[0].cardListener = currentListener;
        return new ActivateContactlessResult(ActivateCLResultCode.OK, session);
    }

    @Override
    public boolean activateContactlessIfNeeded() {
        if (session == null) {
            // armed without a UI listener: the outcome is logged by KernelTransactionCallback
            return activateContactless(new CardListener() {
                public void onContactLessReady() {
                }

                public void onPINRequired(PINListener listener) {
                }

                public void onTransactionAbort(DisplayTransactionInfo info) {
                }

                public void onTransactionCompleted(DisplayTransactionInfo info) {
                }
            }).getCode() == ActivateCLResultCode.OK;
        }
        if (session.session.state.getState() == StateValue.RPStoped) {
            return session.startTransaction(session.session.profile) == ReturnCode.OK;
        }
        return true;
    }

    @Override
    public StartContactlessResult startContactless(TransactionInformation transactionInformation) throws CryptoException {
        if (lde == null || userInteractionContainer == null || getCHValidators() == null || getCHValidators()[0] == null) {
            return StartContactlessResult.INTERNAL_ERROR;
        }
        GetSessionKeysResult result = lde.getSessionKeysSafe(getDcId());
        if (result == null || result.code != GetSessionKeysReturnCodes.OK) {
            return StartContactlessResult.INTERNAL_ERROR;
        }
        getCHValidators()[0].validate(result.sessionKey.getSK_UMD(),
                new TransactionSession(this, result.sessionKey, transactionInformation));
        return StartContactlessResult.OK;
    }

    @Override
    public void startContactlessIfNeeded(KernelResponseListener responseListener, TransactionInformation transactionInformation,
            boolean contactMode, boolean offlineOnly, boolean extraOption) {
        if (session == null || session.session.state.getState() != StateValue.RPInitialized) {
            return;
        }
        GetSessionKeysResult result;
        try {
            result = lde.getSessionKeysSafe(getDcId());
        } catch (CryptoException e) {
            return;
        }
        if (result == null || result.code != GetSessionKeysReturnCodes.OK) {
            return;
        }
        // not validated: no UMD key (as cardsession.SessionKeyCallback)
        session.processTransaction(TransactionSession.credentials(null, result.sessionKey),
                responseListener, transactionInformation, contactMode, offlineOnly, extraOption);
    }

    @Override
    public ApduBuffer processApdu(ApduBuffer apdu) {
        return session.session.state.processApdu(apdu);
    }

    @Override
    public void processOnDeactivated() {
        if (session != null && session.resumeTransaction() == ReturnCode.OK) {
            notifyTransactionFailed();
        }
    }

    @Override
    public StopContactlessResult stopContactLess() {
        if (session == null) {
            return StopContactlessResult.ERROR_UNINITIALIZED;
        }
        ReturnCode returnCode = session.resumeTransaction();
        if (returnCode == ReturnCode.OK || returnCode == ReturnCode.STATE_ERROR) {
            return StopContactlessResult.OK;
        }
        return StopContactlessResult.INTERNAL_ERROR;
    }

    @Override
    public void notifyTransactionFailed() {
        if (cardListener != null) {
            cardListener.onTransactionAbort(new CancelledTransactionInfo(null));
        }
    }

    @Override
    public void setCardListener(CardListener currentListener) {
        cardListener = currentListener;
        getCHValidators()[0].cardListener = currentListener;
    }

    @Override
    public CardListener getCardListener() {
        return cardListener;
    }

    @Override
    public boolean isReadyForContactlessTransaction() {
        return numberPaymentsLeft() > 0 && session != null;
    }

    @Override
    public boolean isSuspend() {
        return userInteractionContainer.status == 1;
    }

    @Override
    public boolean isInitialized() {
        return session != null;
    }

    @Override
    public ActivateRemotePaymentResult activateRemotePayment(MpinData mpinData, RemotePaymentCallback callback) {
        return ActivateRemotePaymentResult.INTERNAL_ERROR;
    }

    @Override
    public int maxPaymentCount() {
        return userInteractionContainer.fetchIndex;
    }

    @Override
    public int numberPaymentsLeft() {
        return userInteractionContainer.sukCount;
    }

    @Override
    public GetTransactionRecordResult getTransactionRecord(TransactionRecordQuery query) {
        return new GetTransactionRecordResult(GetRPTransactionResultCode.INTERNAL_ERROR, null);
    }

    @Override
    public String getMaskedPan() {
        return ((Text) getCardLayout().getFrontSide().getText().get(2)).getTextValue();
    }

    @Override
    public CLD getCardLayout() {
        return userInteractionContainer.layoutDescription;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public int getDualTapTimeOut() {
        return userInteractionContainer.settings.getDualTapResetTimeout();
    }

    @Override
    public int getCVMResetTimeOut() {
        return userInteractionContainer.settings.getCVM_ResetTimeout();
    }
}
