package com.sybelix.core.mobilekernel;

import com.sybelix.mobile_api.bytes.ApduBuffer;

// Input of a remote payment (CardKernel.selectApplication).
public final class ApplicationSelectionData {
    public ApduBuffer amountAuthorized;
    public ApduBuffer amountOther;
    public ApduBuffer terminalCountryCode;
    public ApduBuffer terminalVerificationResults;
    public ApduBuffer transactionCurrencyCode;
    public ApduBuffer transactionDate;
    public ApduBuffer transactionType;
    public ApduBuffer unpredictableNumber;
    public boolean cvrEnabled;
    public boolean checkDecline;
    public CryptogramType cryptogramType;
}
