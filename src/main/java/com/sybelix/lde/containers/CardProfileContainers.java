package com.sybelix.lde.containers;

import com.beldevex.hcelib.PaymentNetwork;
import com.sybelix.core.profile.DC_CP;

import java.util.List;

/**
 * Contains {@link LayoutContainer} and {@link BusinessProfileContainer} 
 *
 */
public final class CardProfileContainers {

	public String dcID;
	public PaymentNetwork paymentNetwork;
	
	public LayoutContainer userInteractionContainer;
	public BusinessProfileContainer liteProfile;
	
	public CardProfileContainers(String dcID, DC_CP cardProfile, List cards, 
			int slotIndex, int cardCount, int status) {
		
		this.dcID = dcID;
		paymentNetwork = cardProfile.getPaymentNetwork();
		// mpp
		if (paymentNetwork == PaymentNetwork.Mastercard) {
			
			userInteractionContainer = new LayoutContainer(
					cardProfile.getMobileCardProfileBusinessLogic(), cards.size(), slotIndex, status);
			
			liteProfile = new BusinessProfileContainer
					(cardProfile.getMobileCardProfileMPPLite(), cards);
			
		}
		// vsdc
		else {
			
			userInteractionContainer = new LayoutContainer(
					cardProfile.getMobileCardProfileBusinessLogic(), cardCount, slotIndex, status);
		
			liteProfile = new BusinessProfileContainer
					(cardProfile.getmobileCardProfileVisaLite(), cards);
			
		}
		
	}
	
}
