package com.sybelix.lde.containers;

import com.beldevex.mastercard.mobile_api.payment.cld.CLD;
import com.sybelix.core.profile.DC_CP_BL;

/**
 * Container that holds all information that is needed for the user interaction with the personalized layout. 
 *
 */
public final class UserInteractionContainer {
	
	public final DC_CP_BL settings;
	public CLD layoutDescription;
	public int sukCount;
	public int fetchIndex;
	public int status;
	
	public UserInteractionContainer(DC_CP_BL businessLogic, int sukCount, int fetchIndex, int status) {
		this.settings = businessLogic;
		this.layoutDescription = new CLD(businessLogic.getCardLayoutDescription());
		this.sukCount = sukCount;
		this.fetchIndex = fetchIndex;
		this.status = status;
	}
	
}
