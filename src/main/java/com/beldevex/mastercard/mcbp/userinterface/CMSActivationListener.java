package com.beldevex.mastercard.mcbp.userinterface;

/**
 * Callbacks for the CMS activation phase. Network failures come through onNetWorkError, apart from
 * coded activation errors.
 */
public interface CMSActivationListener {

	
	/**
	 * It is called when the application is ready to initiate the call to the CMS.
	 */
	void onActivationStarted();
	
	/**
	 * Called by the backend to indicate that the CMS activation phase is complete.
	 */
	void onWalletActivated();

	/**
	 * Called by the backend when errors are occuring during the activation phase.
	 * 
	 * @param code The error code.
	 * @param message A textual message of the error.
	 */
	void onActivationError(int code, String message);

	/**
	 * Reports that there was a network error while contacting the cms
	 */
	void onNetWorkError();
}
