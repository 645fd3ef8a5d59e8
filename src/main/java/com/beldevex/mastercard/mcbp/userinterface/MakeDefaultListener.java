package com.beldevex.mastercard.mcbp.userinterface;

/**
 * Outcome of a make-default request: onSuccess when the aop is set, or onAbort when cancelled.
 */
public interface MakeDefaultListener {

	/**
	 * Called when the aop was set successfully. It may be a good idea to
	 * dismiss/hide the aop chooser and reload the user interface.
	 */
	public void onSuccess();

	/**
	 * Called when the attempt was cancelled for whatever reason. It may be a
	 * good idea to simply dismiss the alert view that was presented.
	 */
	public void onAbort();
}
