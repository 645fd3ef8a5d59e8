package com.sybelix.core.card;

import com.sybelix.mobile_api.bytes.ApduBuffer;

// The values of one transaction, as the kernel reports them to the listeners and the log.
public final class TransactionContext {
    public ContextType contextType;
    public ApduBuffer ATC;
    public ApduBuffer amount;
    public ApduBuffer currencyCode;
    public ApduBuffer transactionDate;
    public ApduBuffer transactionType;
    public ApduBuffer unpredictableNumber;
    public ApduBuffer countryCode;
    public ApduBuffer applicationParameterIndex;
    public ApduBuffer cryptogram;
}
