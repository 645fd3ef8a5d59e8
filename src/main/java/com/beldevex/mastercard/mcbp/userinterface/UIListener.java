package com.beldevex.mastercard.mcbp.userinterface;

import com.beldevex.hcelib.CardUpdateResults;

/**
 * This listener should be notified by every call that would end up updating
 * CBPCard information on the particular handheld. If the application fails to
 * call this listener, it will not get its status update.
 */
public interface UIListener {

	/**
	 * Reports a failed update for the card named by cardId, with readable text.
	 */
	void onCardError(String cardId, String message);

	void onCardUpdated(CardUpdateResults updatedCard) ;
}
