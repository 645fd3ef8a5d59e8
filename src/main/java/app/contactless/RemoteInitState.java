/*
 * Starting state for a loaded profile, from which either a remote payment or a contactless
 * transaction begins. initCard checks the remote-payment credentials, prepares the working CVR
 * mask in RemoteState and moves to RemoteReadyState. startTransaction validates the terminal-side
 * inputs, records them in the transaction data and moves to PpseState before signalling the
 * listener. The abort methods of the other states return here, and APDUs are refused in this
 * state.
 */
package app.contactless;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.mobilekernel.ApplicationSelectionData;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import app.core.ByteUtil;
import kernel.CardKernel;
import kernel.KernelResult;

public final class RemoteInitState implements CardKernel {
    private final CardContext context;

    /**
     * Create a new remote init state.
     *
     * @param cardContext   KernelContext
     * @param cardProfile  Profile stored in the context.
     */
    public RemoteInitState(CardContext cardContext, DC_CP_CBP cardProfile) {
        // Assigns the profile to the shared context, replacing any profile it held, so every later
        // state reads it from context.profile.
        context = cardContext;
        context.profile = cardProfile;
    }

    @Override
    public final ReturnCode initCard(CardCredentials cardCredentials) {
        DC_CP_CBP currentProfile = context.profile;

        // A profile without remote payment data could not serve selectApplication in
        // RemoteReadyState, so it is rejected before the credentials are checked.
        if (currentProfile.getRemotePaymentData() == null) {
            return ReturnCode.ERROR_INCOMPATIBLE_PROFILE;
        }

        if (cardCredentials.primaryKey == null) {
            // primary key is required
            return ReturnCode.ERROR_CREDENTIALS;
        }
        if (cardCredentials.secondaryKey == null) {
            // secondary key is required
            return ReturnCode.ERROR_CREDENTIALS;
        }
        if (cardCredentials.ATC == null) {
            return ReturnCode.ERROR_CREDENTIALS;
        }

        // The mask is cloned because RemoteReadyState edits it in place; without the copy, each
        // payment would leave its CVR bits in the profile's own mask.
        context.getRemoteState().cvrEnabled = true;
        context.getRemoteState().cvrMaskAnd = currentProfile.getRemotePaymentData().getCVR_MaskAnd().clone();


        if (cardCredentials.primaryKey == null) {
            cardCredentials.primaryKey = CryptoEngine.INSTANCE.generateKey(16);
        }

        context.cardInfo = cardCredentials;

        context.state = new RemoteReadyState(context);

        return ReturnCode.OK;
    }

    @Override
    public final ReturnCode startTransaction(CardCredentials cardCredentials,
            KernelResponseListener mobileKernelCallback, TransactionInformation transactionProperties, boolean enableCvrReporting, boolean forceOnline, boolean swipedSale) {
        DC_CP_CBP profile = context.profile;

        if (profile.getContactlessPaymentData() == null) {
            return ReturnCode.ERROR_INCOMPATIBLE_PROFILE;
        }

        // Credentials are required unless enableCvrReporting is false and forceOnline is true. For
        // example, (false, true) passes with null credentials, while (true, true) and (false,
        // false) do not.
        if ((enableCvrReporting || !forceOnline)
                && (cardCredentials == null || (cardCredentials.primaryKey == null || cardCredentials.secondaryKey == null || cardCredentials.IDN == null || cardCredentials.ATC == null))) {
            return ReturnCode.ERROR_CREDENTIALS;
        }

        if (transactionProperties == null) {
            return ReturnCode.ERROR_INVALID_INPUT;
        }

        int currency = transactionProperties.getCurrencyCode();
        // The currency must fit three decimal digits and the amount twelve, matching the 2-byte
        // and 6-byte BCD fields filled below.
        if (currency < 0 || currency > 999) {
            return ReturnCode.ERROR_INVALID_INPUT;
        }
        long amount = transactionProperties.getAmount();
        if (amount < 0 || amount > 999999999999L) {
            return ReturnCode.ERROR_INVALID_INPUT;
        }
        if (mobileKernelCallback == null) {
            return ReturnCode.ERROR_INVALID_INPUT;
        }

        // Reached with null only when the credential check above was skipped. A reset, empty
        // object is stored so context.cardInfo is not null afterwards.
        if (cardCredentials == null) {
            cardCredentials = new CardCredentials();
            cardCredentials.reset();
        }

        context.cardInfo = cardCredentials;

        // Optional configuration
        if (amount != 0) {
            // A nonzero amount is stored as BCD together with its currency. The else branch nulls
            // both so values from an earlier transaction do not carry over, though exactAmount
            // then keeps its previous value.
            context.getTransactionData().amount = BufferFactory.INSTANCE.fromBytes(ByteUtil.longToBcd(amount, 6), 6);
            context.getTransactionData().currencyCode = BufferFactory.INSTANCE.fromBytes(ByteUtil.longToBcd(currency, 2), 2);
            context.getTransactionData().exactAmount = transactionProperties.isExactAmount();
        } else {
            context.getTransactionData().amount = null;
            context.getTransactionData().currencyCode = null;
        }
        context.getTransactionData().contactMode = enableCvrReporting;
        context.getTransactionData().offlineOnly = forceOnline;
        context.getTransactionData().extraOption = swipedSale;
        context.getTransactionData().responseListener = mobileKernelCallback;

        // The state is switched before onReady, so a listener that reacts by sending APDUs already
        // reaches PpseState.
        context.state = new PpseState(context);

        mobileKernelCallback.onReady();
        return ReturnCode.OK;
    }

    @Override
    public final ReturnCode loadProfile(DC_CP_CBP profile) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final KernelResult selectApplication(ApplicationSelectionData mobileKernelData) {
        return new KernelResult(ReturnCode.STATE_ERROR);
    }

    @Override
    public final ReturnCode abort() {
        // Nothing to wipe in this state
        return ReturnCode.OK;
    }

    @Override
    public final StateValue getState() {
        return StateValue.RPInitialized;
    }

    @Override
    public final ApduBuffer processApdu(ApduBuffer command) {
        return BufferFactory.INSTANCE.fromShort(27013);
    }

}
