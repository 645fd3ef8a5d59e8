package com.beldevex.mastercard.mcbp.userinterface;

import com.beldevex.hcelib.CBPCard;

/**
 * This class provides callbacks with the state of the application. it is
 * recommended that you implement this in your ui, and give the instance to the
 * MCBPHomeController. That would help by propogating the state responses to the
 * UI.
 */
public interface MCBPHome {

	/**
	 * It is called to prompt the user is the application does not have cards
	 * loaded, or registerd. It is better to make this a prompt to load cards.
	 */
	public void showEmptyCards();

	/**
	 * It is called to prompt the user to select a card and make it their
	 * default card. It may be a Spinner.
	 */
	public void showMultiCards();

	/**
	 * It is called to inform the user that the default card is the card passed as a
	 * parameter.
	 * 
	 * @param card The card that is selected or loaded in the phone. If the UI
	 *             likes it could use the cvm information as part of the display
	 *             information.
	 */
	public void showSingleCard(CBPCard card);
}
