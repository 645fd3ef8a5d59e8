package com.beldevex.mastercard.mcbp.remotemanagement;

public final class TransactionData {
	public String amount;
	public byte cryptogramFormat;
	public String atc;
	public String applicationCryptogram;
	public String date;
	public String currencyCode;
}
