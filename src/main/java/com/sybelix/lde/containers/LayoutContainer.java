package com.sybelix.lde.containers;

import com.beldevex.mastercard.mobile_api.payment.cld.CLD;
import com.sybelix.core.profile.DC_CP_BL;

/**
 * Container that holds all information that is needed for the user interaction with the personalized layout. 
 *
 */
public final class LayoutContainer {
	
	public final DC_CP_BL businessLogic;
	public CLD layoutDescription;
	public int cardCount;
	public int slotIndex;
	public int status;
	
	public LayoutContainer(DC_CP_BL businessLogic, int cardCount, int slotIndex, int status) {
		this.businessLogic = businessLogic;
		this.layoutDescription = new CLD(businessLogic.getCardLayoutDescription());
		this.cardCount = cardCount;
		this.slotIndex = slotIndex;
		this.status = status;
	}
	
}
