package com.sybelix.core.card;

// What the app expects of the next payment; amount 0 = no amount constraint.
public class TransactionInformation {
    private long amount;
    private int currencyCode;
    private boolean exactAmount;

    public TransactionInformation() {
    }

    public long getAmount() {
        return amount;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }

    public boolean isExactAmount() {
        return exactAmount;
    }
}
