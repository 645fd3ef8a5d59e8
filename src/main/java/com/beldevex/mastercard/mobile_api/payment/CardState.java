package com.beldevex.mastercard.mobile_api.payment;

public class CardState {

	public static final int STATE_CARD_OK = 0;

	public static final int STATE_CARD_PIN_BLOCKED = 1;

	public static final int STATE_CARD_EXPIRED = 2;

	public static final int STATE_APPLICATION_BLOCKED = 3;

	public static final int STATE_PINCHANGE_REQUIRED = 4;

	public static final int STATE_UNAVAILABLE = 0x8000;

	/**
	 * False until setCHVSupported is called. It is package-private, so code in this package may
	 * also set it directly.
	 */
	boolean isCHVSupported;

	/**
	 * Checks if the Card Holder Verification method is supported.
	 * @return true if CHV is supported
	 */
	public boolean isCHVSupported() {
		return isCHVSupported;
	}

	public void setCHVSupported(boolean isCHVSupported) {
		this.isCHVSupported = isCHVSupported;
	}

}
