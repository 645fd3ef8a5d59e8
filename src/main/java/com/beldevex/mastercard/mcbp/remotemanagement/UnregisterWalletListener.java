package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface UnregisterWalletListener {
	public abstract void onError();

	public abstract void onSuccess();
}
