/*
 * Chooses the home view from the card count: a null or empty array shows empty cards, exactly one
 * shows that card, and two or more show the chooser.
 */
package com.beldevex.mastercard.mcbp.userinterface;

import com.beldevex.mastercard.mcbp.core.HCExpertBusinessServices;

public class MCBPHomeController {

	
	public static void refreshState(HCExpertBusinessServices business, MCBPHome callback){
		if ( business.getCards() == null ) callback.showEmptyCards();
		else if ( business.getCards().length == 0) callback.showEmptyCards();
		else if ( business.getCards().length == 1) callback.showSingleCard(business.getCards()[0]);
		else callback.showMultiCards();
	}
}
