package app.contactless;

import com.sybelix.core.card.ContextType;
import com.sybelix.core.card.StateValue;
import com.sybelix.core.card.TransactionContext;
import com.sybelix.core.mobilekernel.KernelResponseListener;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.CryptoException;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;
import app.core.DateUtil;
import kernel.TransactionData;

// Mastercard state after GPO: READ RECORD, then GENERATE AC (M/Chip) or COMPUTE CRYPTOGRAPHIC CHECKSUM (mag-stripe).
// Each of the last two ends the payment: outcome to the response listener, back to RemoteInitState.
public final class ContactlessCommandHandler extends ContactlessState {
    // length of the CDOL1 data used: amount, amount other, country, TVR, currency, date, type, unpredictable number
    private static final int CDOL1_LENGTH = 29;

    public ContactlessCommandHandler(CardContext cardContext) {
        super(cardContext);
    }

    @Override
    protected final ApduBuffer readRecord(ApduBuffer command) {
        return findRecord(command);
    }

    @Override
    protected final ApduBuffer getProcessingOptions(ApduBuffer command) {
        return BufferFactory.INSTANCE.fromShort(27013);
    }

    @Override
    protected final ApduBuffer generateAc(ApduBuffer command) {
        if (command.getLength() < 5) {
            return BufferFactory.INSTANCE.fromShort(26368);
        }
        if (command.getByte(3) != 0) {
            return BufferFactory.INSTANCE.fromShort(27270);
        }
        int lc = command.getByte(4) & 0xFF;
        if (lc < CDOL1_LENGTH || command.getLength() < 5 + lc) {
            return BufferFactory.INSTANCE.fromShort(26368);
        }
        TransactionData txdata = context.getTransactionData();
        ApduBuffer cdol = command.copyOfRange(5, 5 + CDOL1_LENGTH);
        ApduBuffer amount = cdol.copyOfRange(0, 6);
        ApduBuffer currency = cdol.copyOfRange(19, 21);
        ApduBuffer atc = context.cardInfo.ATC.clone();
        ApduBuffer iad = context.profile.getContactlessPaymentData().getIssuerApplicationData();

        ContextType outcome;
        if (txdata.amount != null && (!currency.isEqual(txdata.currencyCode)
                || (txdata.exactAmount ? !amount.isEqual(txdata.amount) : compare(amount, txdata.amount) > 0))) {
            outcome = ContextType.CONTEXT_CONFLICT; // not the payment the app expects
        } else if ((command.getByte(2) & 0xC0) == 0) {
            outcome = ContextType.UNSUPPORTED_TRANSIT; // the terminal asks for an AAC: declined
        } else if (!txdata.contactMode) {
            outcome = ContextType.MCHIP_FIRST_TAP; // cardholder not verified: tap again after the PIN
        } else {
            outcome = ContextType.MCHIP_COMPLETED;
        }
        byte cid = outcome == ContextType.MCHIP_COMPLETED ? (byte) 0x80 : 0x00; // ARQC or AAC

        ApduBuffer cryptogram;
        try {
            ApduBuffer input = cdol.clone().append(txdata.aip).append(atc).append(iad);
            cryptogram = CryptoEngine.INSTANCE.computeCryptogram(input, sessionKey());
        } catch (CryptoException e) {
            abort();
            return BufferFactory.INSTANCE.fromShort(27013);
        }

        // 77 L 9F27 01 CID 9F36 02 ATC 9F26 08 AC 9F10 L IAD
        ApduBuffer body = BufferFactory.INSTANCE.fromHex("9F2701").append(BufferFactory.INSTANCE.create(1));
        body.setByte(3, cid);
        body.append(BufferFactory.INSTANCE.fromHex("9F3602")).append(atc)
                .append(BufferFactory.INSTANCE.fromHex("9F2608")).append(cryptogram)
                .append(BufferFactory.INSTANCE.fromHex("9F10")).append(length(iad.getLength())).append(iad);

        TransactionContext result = txdata.transactionContext;
        result.contextType = outcome;
        result.ATC = atc;
        result.amount = amount;
        result.currencyCode = currency;
        result.countryCode = cdol.copyOfRange(12, 14);
        result.transactionDate = cdol.copyOfRange(21, 24);
        result.transactionType = cdol.copyOfRange(24, 25);
        result.unpredictableNumber = cdol.copyOfRange(25, 29);
        result.cryptogram = cryptogram.clone();
        return finish(template(body));
    }

    @Override
    protected final ApduBuffer computeChecksum(ApduBuffer command) {
        if (command.getLength() < 5) {
            return BufferFactory.INSTANCE.fromShort(26368);
        }
        if (command.getByte(2) != (byte) 0x8E || command.getByte(3) != (byte) 0x80) {
            return BufferFactory.INSTANCE.fromShort(27270);
        }
        int lc = command.getByte(4) & 0xFF;
        if (lc < 4 || command.getLength() < 5 + lc) {
            return BufferFactory.INSTANCE.fromShort(26368);
        }
        TransactionData txdata = context.getTransactionData();
        ApduBuffer un = command.copyOfRange(5, 9);
        ApduBuffer atc = context.cardInfo.ATC.clone();

        ApduBuffer checksum;
        try {
            checksum = CryptoEngine.INSTANCE.computeCryptogram(un.clone().append(atc), sessionKey());
        } catch (CryptoException e) {
            abort();
            return BufferFactory.INSTANCE.fromShort(27013);
        }

        // 77 0F 9F61 02 CVC3(track 2) 9F60 02 CVC3(track 1) 9F36 02 ATC
        ApduBuffer body = BufferFactory.INSTANCE.fromHex("9F6102").append(checksum.copyOfRange(6, 8))
                .append(BufferFactory.INSTANCE.fromHex("9F6002")).append(checksum.copyOfRange(4, 6))
                .append(BufferFactory.INSTANCE.fromHex("9F3602")).append(atc);

        TransactionContext result = txdata.transactionContext;
        result.contextType = txdata.contactMode ? ContextType.MAGSTRIPE_COMPLETED : ContextType.MAGSTRIPE_FIRST_TAP;
        result.ATC = atc;
        result.amount = txdata.amount != null ? txdata.amount.clone() : BufferFactory.INSTANCE.create(6);
        result.currencyCode = txdata.currencyCode != null ? txdata.currencyCode.clone() : BufferFactory.INSTANCE.create(2);
        result.transactionDate = DateUtil.todayBcd();
        result.unpredictableNumber = un;
        result.cryptogram = checksum.clone();
        return finish(template(body));
    }

    @Override
    public final StateValue getState() {
        return StateValue.CLProcessing;
    }

    // The UMD session key; the MD session key when the payment was started without one.
    private ApduBuffer sessionKey() {
        return context.cardInfo.primaryKey != null ? context.cardInfo.primaryKey : context.cardInfo.secondaryKey;
    }

    // Ends the payment: back to RemoteInitState, then the outcome (its context is no longer wiped) to the listener.
    private ApduBuffer finish(ApduBuffer response) {
        TransactionData txdata = context.getTransactionData();
        TransactionContext result = txdata.transactionContext;
        KernelResponseListener listener = txdata.responseListener;
        txdata.transactionContext = new TransactionContext();
        abort();
        listener.onTransactionSuccess(result);
        return response;
    }

    private static ApduBuffer template(ApduBuffer body) {
        return BufferFactory.INSTANCE.fromHex("77").append(length(body.getLength())).append(body)
                .append(BufferFactory.INSTANCE.fromShort(-28672));
    }

    private static ApduBuffer length(int n) {
        ApduBuffer l = n > 127 ? BufferFactory.INSTANCE.fromHex("8100") : BufferFactory.INSTANCE.create(1);
        l.setByte(l.getLength() - 1, (byte) n);
        return l;
    }

    // Unsigned comparison of two BCD amounts of the same length.
    private static int compare(ApduBuffer a, ApduBuffer b) {
        for (int i = 0; i < a.getLength(); i++) {
            int d = (a.getByte(i) & 0xFF) - (b.getByte(i) & 0xFF);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
