package com.beldevex.mastercard.mcbp.userinterface;

/**
 * Provides a callback once the initialization of the MPA is done.
 */
public interface InitializationListener {

	/**
	 * Called when the application is registered with Mastercard. In this stage,
	 * the UI should prompt the user a message to continue with the
	 * preparations, like adding cards and the likes.
	 */
	void onMPAReady();
	
	/**
	 * Called when the application is not yet completely registered with Mastercard.
	 * It is probably prudent to start a registration activity when this method is called.
	 */
	void onRegistrationNeeded();
}
