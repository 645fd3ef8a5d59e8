package com.beldevex.mastercard.mcbp.userinterface;

/**
 * Receives only the id of an incoming remote message, not its content.
 */
public interface UINotificationListener {

	/**
	 * Called when a message is received from the remote side.
	 * @param messageId the message id that came from the remote side.
	 */
	void onMessageRecived(String messageId);
}
