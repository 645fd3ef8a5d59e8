package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface PinGetter {
	public abstract void returnPin(String pin);

}
