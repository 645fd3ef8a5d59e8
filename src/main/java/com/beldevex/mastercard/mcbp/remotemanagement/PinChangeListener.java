package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface PinChangeListener {
	public abstract void onSetMobilePin(boolean paramBoolean,
			String paramString, PinGetter paramPinGetter);

}
