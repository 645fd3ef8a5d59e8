/*
 * Produces a remote-payment cryptogram once initCard has succeeded. selectApplication takes the
 * terminal data and updates the working CVR mask held in RemoteState with the country check, the
 * optional check table and the decline decision. It then ANDs that mask with the profile mask and
 * computes two cryptograms, with the primary and secondary keys, over the terminal data, AIP, ATC
 * and CVR. After filling a MobileKernelOutput it wipes the credentials and returns to
 * RemoteInitState, so each successful initCard yields one cryptogram.
 */
package app.contactless;

import com.sybelix.core.card.CardCredentials;
import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionInformation;
import com.sybelix.core.mobilekernel.CryptogramType;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.core.mobilekernel.ApplicationSelectionData;
import com.sybelix.core.mobilekernel.MobileKernelOutput;
import com.sybelix.core.profile.DC_CP_CBP;
import com.sybelix.core.profile.RemotePaymentData;
import com.sybelix.crypto.CryptoException;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import app.core.ByteUtil;
import kernel.CardKernel;
import kernel.KernelResult;

public final class RemoteReadyState implements CardKernel {
    private final CardContext context;

    public RemoteReadyState(CardContext cardContext) {
        context = cardContext;
    }

    /**
     * Join cryptogram data fields with padding as necessary.
     *
     * @param data
     *            ApplicationSelectionData containing cryptogram fields.
     * @return ApduBuffer containing appended data.
     */
    private static ApduBuffer buildCryptogramData(ApplicationSelectionData data) {
        // Missing fields are replaced by new buffers of the expected length so later fields keep
        // their offsets; with every field at those lengths the result is 6+6+2+5+2+3+1+4 = 29
        // bytes. amountAuthorized is cloned because append extends the buffer it is called on.
        ApduBuffer bcryptoData = data.amountAuthorized == null ? BufferFactory.INSTANCE.create(6) : data.amountAuthorized.clone();
        bcryptoData.append(data.amountOther == null ? BufferFactory.INSTANCE.create(6) : data.amountOther);
        bcryptoData.append(data.terminalCountryCode == null ? BufferFactory.INSTANCE.create(2) : data.terminalCountryCode);
        bcryptoData.append(data.terminalVerificationResults == null ? BufferFactory.INSTANCE.create(5) : data.terminalVerificationResults);
        bcryptoData.append(data.transactionCurrencyCode == null ? BufferFactory.INSTANCE.create(2) : data.transactionCurrencyCode);
        bcryptoData.append(data.transactionDate == null ? BufferFactory.INSTANCE.create(3) : data.transactionDate);
        bcryptoData.append(data.transactionType == null ? BufferFactory.INSTANCE.create(1) : data.transactionType);
        bcryptoData.append(data.unpredictableNumber == null ? BufferFactory.INSTANCE.create(4) : data.unpredictableNumber);
        return bcryptoData;
    }

    @Override
    public final ReturnCode initCard(CardCredentials cardCredentials) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final ReturnCode startTransaction(CardCredentials cardCredentials,
            KernelResponseListener mobileKernelCallback, TransactionInformation transactionProperties, boolean cvrReporting, boolean forceOnline, boolean swipedSale) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final ReturnCode loadProfile(DC_CP_CBP profile) {
        return ReturnCode.STATE_ERROR;
    }

    @Override
    public final KernelResult selectApplication(ApplicationSelectionData data) {
        // Reports the flag set by initCard back to the caller through the same data object.
        data.cvrEnabled = context.getRemoteState().cvrEnabled;

        DC_CP_CBP profile = context.profile;

        RemotePaymentData paymentData = profile.getRemotePaymentData();

        // Construct MobileKernel output struct
        MobileKernelOutput output = new MobileKernelOutput();
        output.track2EquivalentData = paymentData.getTrack2_equivalentData().clone();
        output.PAN = paymentData.getPAN().clone();

        output.panSequenceNumber = paymentData.getPAN_SequenceNumber().clone();
        output.AIP = paymentData.getAIP().clone();
        output.applicationExpiryDate = paymentData.getApplicationExpiryDate();

        output.cryptogramOutput.ATC = context.cardInfo.ATC.clone();
        output.remotePayment = true;
        output.cryptogramOutput.issuerApplicationData = paymentData.getIssuerApplicationData().clone();

        // Output also carries information about CVR
        ApduBuffer bCvr_maskAnd = context.getRemoteState().cvrMaskAnd;

        // update CVR byte 3
        byte cvr_byte3 = bCvr_maskAnd.getByte(3);
        // Sets bit 0x02 of byte 3 on a country match and 0x04 otherwise, including when the
        // terminal sent no country code.
        if (data.terminalCountryCode != null && data.terminalCountryCode.isEqual(context.profile.getCardRiskManagementData().getCRM_CountryCode())) {
            // terminal country code matches the card risk management country code
            cvr_byte3 = (byte) (cvr_byte3 | 0x02);
        } else {
            // country codes differ or are missing
            cvr_byte3 = (byte) (cvr_byte3 | 0x04);
        }
        bCvr_maskAnd.setByte(3, cvr_byte3);

        // CVR update with Check table and by CIAC Decline
        byte cvr_byte3_4_decline_mask = (byte) (paymentData.getCVR_MaskAnd().getByte(2) & 0x03);
        byte cvr_byte3_5_decline_mask = (byte) (paymentData.getCIAC_Decline().getByte(2) & 0x03);

        // The low two bits of byte 2 in either the profile's CVR mask or CIAC Decline enable the
        // check table. The table works on a freshly built copy of the terminal data and writes bit
        // 0x01 or 0x02 of byte 5 straight into the working mask.
        if ((cvr_byte3_4_decline_mask != 0) || (cvr_byte3_5_decline_mask != 0)) {
            // Update CVR with Additional Check Table
            ApduBuffer data_range = buildCryptogramData(data);
            CheckTableUtil.applyCheckTable(data_range, context.profile.getCardRiskManagementData().getAdditionalCheckTable(), bCvr_maskAnd);
        }

        if (context.getRemoteState().cvrEnabled) {
            bCvr_maskAnd.setByte(0, (byte) (bCvr_maskAnd.getByte(0) | 0x05));
        } else {
            bCvr_maskAnd.setByte(3, (byte) (bCvr_maskAnd.getByte(3) | 0x20));
        }

        // online (ARQC) unless decline is requested and a CIAC Decline bit is set in the CVR
        if (!data.checkDecline || ByteUtil.isZero(paymentData.getCIAC_Decline().
        						bitWiseAnd(bCvr_maskAnd.copyOfRange(3, 6))))
        {
            // The test ANDs CIAC Decline with CVR bytes 3 to 5. For example, a country mismatch
            // sets 0x04 in byte 3; if the matching CIAC Decline byte also has 0x04 and
            // checkDecline is set, byte 0 gets 0x80 and cid becomes 0x00 instead of 0xA0 and 0x80.
            bCvr_maskAnd.setByte(0, (byte) (bCvr_maskAnd.getByte(0) | 0xA0));
            output.cryptogramOutput.cid = (byte) 0x80;
        } else {
            bCvr_maskAnd.setByte(0, (byte) (bCvr_maskAnd.getByte(0) | 0x80));
            output.cryptogramOutput.cid = 0x00;
        }

        // CVR updates done
        ApduBuffer CVR = bCvr_maskAnd.bitWiseAnd(paymentData.getCVR_MaskAnd());

        // Prepare data for cryptogram generation and MAC/crypto processing
        ApduBuffer temp = buildCryptogramData(data);
        // Both cryptograms are computed over the same input: the terminal block followed by AIP,
        // ATC and the final masked CVR.
        temp.append(output.AIP);
        temp.append(output.cryptogramOutput.ATC);
        temp.append(CVR);

        ApduBuffer cryptogram_F;
        ApduBuffer cryptogram_g;

        try {
            cryptogram_F = CryptoEngine.INSTANCE.computeCryptogram(temp, context.cardInfo.primaryKey);

            cryptogram_g = CryptoEngine.INSTANCE.computeCryptogram(temp, context.cardInfo.secondaryKey);
        } catch (CryptoException e) {
            // A crypto failure returns before abort, so the credentials and the RemoteReadyState
            // stay in place.
            return new KernelResult(ReturnCode.CRYPTO_ERROR);
        }

        // For UCAF, the 8-byte value joins bytes 0-3 of the secondary-key result with bytes 4-7 of
        // the primary-key result; other types use the primary-key result whole.
        if (data.cryptogramType == CryptogramType.UCAF) {
            // Form the UCAF cryptogram
            ApduBuffer temp_cf = cryptogram_g.copyOfRange(0, 4);
            temp_cf.append(cryptogram_F.copyOfRange(4, 8));
            output.cryptogramOutput.cryptogram = temp_cf;

        } else {
            output.cryptogramOutput.cryptogram = cryptogram_F;
        }

        // Copy CVR and cryptogram_G values to output
        output.cryptogramOutput.issuerApplicationData.copyBytes(CVR, 0, 2, CVR.getLength());
        output.cryptogramOutput.issuerApplicationData.setShort(8, (short) 0);
        output.cryptogramOutput.issuerApplicationData.copyBytes(cryptogram_g, 0, 11, 5);

        // abort wipes cardInfo only after the ATC was cloned into the output, so the result is
        // unaffected. The context returns to RemoteInitState, and a further cryptogram needs a new
        // initCard.
        this.abort();

        return new KernelResult(ReturnCode.OK, output);
    }

    @Override
    public final ReturnCode abort() {
        context.wipeCardInfo();
        context.state = new RemoteInitState(context, context.profile);
        return ReturnCode.OK;
    }

    @Override
    public final StateValue getState() {
        return StateValue.RPReady;
    }

    @Override
    public final ApduBuffer processApdu(ApduBuffer command) {
        return BufferFactory.INSTANCE.fromShort(27013);
    }
}
