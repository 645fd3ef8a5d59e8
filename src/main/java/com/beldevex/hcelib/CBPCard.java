/*
 * Abstract base for a digital card. It keeps the card id, plus the user-interaction container and
 * payment network taken from a CardContainer, and stores cardholder validators. Only the id, the
 * network and validator storage are implemented here. Contactless activation, start and stop, APDU
 * processing, remote payment, transaction records, payment counts and timeouts are all left to
 * subclasses.
 */
package com.beldevex.hcelib;

import com.beldevex.mastercard.mcbp.core.mcbpcards.SetValidatorResult;
import com.beldevex.mastercard.mobile_api.payment.cld.CLD;
import com.sybelix.core.card.ActivateContactlessResult;
import com.sybelix.core.card.ActivateRemotePaymentResult;
import com.sybelix.core.card.CardListener;
import com.sybelix.core.card.CardholderValidator;
import com.sybelix.core.card.MpinData;
import com.sybelix.core.card.RemotePaymentCallback;
import com.sybelix.core.card.StartContactlessResult;
import com.sybelix.core.card.StopContactlessResult;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.TransactionRecordQuery;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.mobilekernel.GetTransactionRecordResult;
import com.sybelix.crypto.CryptoException;
import com.sybelix.lde.containers.CardContainer;
import com.sybelix.lde.containers.UserInteractionContainer;
import com.sybelix.mobile_api.bytes.ApduBuffer;

public abstract class CBPCard {
    protected final UserInteractionContainer userInteractionContainer;

    /**
     * Null until setCHValidator is called; getCHValidators returns the stored reference exactly as
     * it was given.
     */
    protected CardholderValidator[] chValidators = null;
    private final String dcId;
    /**
     * The constructor always replaces this default with the container's paymentNetwork, even when
     * that value is null.
     */
    private PaymentNetwork publicNetwork=PaymentNetwork.Mastercard;

    /**
     * Reads two fields from cardParameters, so cardParameters must not be null.
     */
    public CBPCard(String dcId, CardContainer cardParameters) {
        this.dcId = dcId;
        userInteractionContainer = cardParameters.userInteractionContainer;
        publicNetwork = cardParameters.paymentNetwork;
    }

    public abstract void setCardListener(CardListener cardListener);

    public abstract CardListener getCardListener();

    public abstract boolean isReadyForContactlessTransaction();
    public abstract boolean isSuspend();
    public abstract void processOnDeactivated();
    public abstract boolean isInitialized();
    public abstract boolean activateContactlessIfNeeded();
    public abstract void startContactlessIfNeeded(KernelResponseListener responseListener, TransactionInformation transactionInformation, boolean contactMode, boolean offlineOnly, boolean extraOption);
    public abstract ApduBuffer processApdu(ApduBuffer commandApdu);
    public abstract StopContactlessResult stopContactLess();
    public abstract StartContactlessResult startContactless(TransactionInformation txInfo) throws CryptoException;
    public abstract ActivateContactlessResult activateContactless(CardListener clientListener);
    public abstract ActivateRemotePaymentResult activateRemotePayment(MpinData mpinData, RemotePaymentCallback callback) throws CryptoException;
    public abstract int maxPaymentCount();
    public abstract GetTransactionRecordResult getTransactionRecord(TransactionRecordQuery query);
    public abstract void notifyTransactionFailed();

    public abstract String getMaskedPan();
    public abstract CLD getCardLayout();
    public abstract int numberPaymentsLeft();

    public abstract void deactivate();
    /**
     * Stores whatever array is passed, including null, and always reports OK; subclasses can
     * override it to add checks.
     */
    public SetValidatorResult setCHValidator(CardholderValidator[] validator) {
        chValidators = validator;
        return SetValidatorResult.OK;
    }
    public CardholderValidator[] getCHValidators() {
        return chValidators;
    }
    public PaymentNetwork getPublicNetwork(){return publicNetwork;}
    /**
     * Replaces the network taken from the container at construction.
     */
    public void setPublicNetwork(PaymentNetwork publicNetwork){this.publicNetwork=publicNetwork;}
    public abstract int getDualTapTimeOut();
    public abstract int getCVMResetTimeOut();
    /**
     * Fixed at construction; it is null if the caller passed null.
     */
    public String getDcId() {
        return dcId;
    }

}
