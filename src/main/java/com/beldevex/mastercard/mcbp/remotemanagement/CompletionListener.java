package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface CompletionListener {
	public abstract void onComplete();
}
