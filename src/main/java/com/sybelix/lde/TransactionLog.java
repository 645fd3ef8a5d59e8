package com.sybelix.lde;

import com.sybelix.core.card.TransactionContext;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One transaction log record of a card, as stored by the LDE.
 * Byte form: cryptogram format (1 byte), then dcId (ASCII), amount, currency code, date, ATC and cryptogram,
 * each as a length byte followed by the value (length 0 = absent).
 */
public final class TransactionLog {

    private final String dcId;
    private final byte cryptogramFormat;
    private final ApduBuffer amount;
    private final ApduBuffer currencyCode;
    private final ApduBuffer date;
    private final ApduBuffer atc;
    private final ApduBuffer cryptogram;

    private TransactionLog(String dcId, byte cryptogramFormat, ApduBuffer amount, ApduBuffer currencyCode,
                           ApduBuffer date, ApduBuffer atc, ApduBuffer cryptogram) {
        this.dcId = dcId;
        this.cryptogramFormat = cryptogramFormat;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.date = date;
        this.atc = atc;
        this.cryptogram = cryptogram;
    }

    /**
     * Reads a record from its byte form (see {@link #getAsByteArray()}).
     */
    public TransactionLog(byte[] data) {
        int[] pos = {1};
        this.cryptogramFormat = data[0];
        ApduBuffer id = readField(data, pos);
        this.dcId = id == null ? null : new String(id.getBytes(), StandardCharsets.US_ASCII);
        this.amount = readField(data, pos);
        this.currencyCode = readField(data, pos);
        this.date = readField(data, pos);
        this.atc = readField(data, pos);
        this.cryptogram = readField(data, pos);
    }

    /**
     * Builds the log record of a transaction; the values are copied, as the kernel wipes its context afterwards.
     */
    public static TransactionLog fromTransactionContext(String dcId, TransactionContext context, boolean flagOne,
                                                        boolean flagTwo) {
        byte format = 0;
        if (context.contextType != null) {
            switch (ContextTypeOrdinalMap.CASE_INDEX[context.contextType.ordinal()]) {
                case 1: // MCHIP_COMPLETED: application cryptogram
                case 6: // GET_PROCESSING_OPTION_QVSDC
                    format = 1;
                    break;
                case 2: // MAGSTRIPE_COMPLETED: CVC3
                case 5: // GET_PROCESSING_OPTION_MSD
                    format = 2;
                    break;
                default: // CONTEXT_CONFLICT, UNSUPPORTED_TRANSIT: no cryptogram
                    format = 0;
            }
        }
        return new TransactionLog(dcId, format, copy(context.amount), copy(context.currencyCode),
                copy(context.transactionDate), copy(context.ATC), copy(context.cryptogram));
    }

    public byte[] getAsByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cryptogramFormat);
        writeField(out, dcId == null ? null : BufferFactory.instance.fromText(dcId));
        writeField(out, amount);
        writeField(out, currencyCode);
        writeField(out, date);
        writeField(out, atc);
        writeField(out, cryptogram);
        return out.toByteArray();
    }

    public String getDcID() {
        return dcId;
    }

    public byte getCryptogramFormat() {
        return cryptogramFormat;
    }

    public ApduBuffer getAmount() {
        return amount;
    }

    public ApduBuffer getCurrencyCode() {
        return currencyCode;
    }

    public ApduBuffer getDate() {
        return date;
    }

    public ApduBuffer getATC() {
        return atc;
    }

    public ApduBuffer getCryptogram() {
        return cryptogram;
    }

    private static ApduBuffer copy(ApduBuffer value) {
        return value == null ? null : value.clone();
    }

    private static void writeField(ByteArrayOutputStream out, ApduBuffer value) {
        if (value == null) {
            out.write(0);
            return;
        }
        out.write(value.getLength());
        out.write(value.getBytes(), 0, value.getLength());
    }

    private static ApduBuffer readField(byte[] data, int[] pos) {
        int len = data[pos[0]++] & 0xFF;
        if (len == 0) {
            return null;
        }
        ApduBuffer value = new ApduBuffer(Arrays.copyOfRange(data, pos[0], pos[0] + len));
        pos[0] += len;
        return value;
    }
}
