package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface InformTransactionHistoryListener {
	public abstract void onFinish();

}
