/*
 * Bundles one digital card for display and use. The constructor reads the profile's payment
 * network, then builds the interaction settings and the lite business profile from it. For
 * Mastercard, the key count is the size of the card list and the MPP lite profile is used. Every
 * other network uses the passed sukCount and the Visa lite profile.
 */
package com.sybelix.lde.containers;

import com.beldevex.hcelib.PaymentNetwork;
import com.sybelix.core.profile.DC_CP;

import java.util.List;

/**
 * Contains {@link UserInteractionContainer} and {@link BusinessProfileContainer} 
 *
 */
public final class CardContainer {

	public String dcID;
	public PaymentNetwork paymentNetwork;
	
	public UserInteractionContainer userInteractionContainer;
	public BusinessProfileContainer liteProfile;
	
	/**
	 * cardProfile must be non-null. For Mastercard, cards must be non-null too, since its size is
	 * read, and sukCount is then ignored.
	 */
	public CardContainer(String dcID, DC_CP cardProfile, List cards, 
			int fetchIndex, int sukCount, int status) {
		
		this.dcID = dcID;
		paymentNetwork = cardProfile.getPaymentNetwork();
		// mpp
		if (paymentNetwork == PaymentNetwork.Mastercard) {
			
			userInteractionContainer = new UserInteractionContainer(
					cardProfile.getMobileCardProfileBusinessLogic(), cards.size(), fetchIndex, status);
			
			liteProfile = new BusinessProfileContainer
					(cardProfile.getMobileCardProfileMPPLite(), cards);
			
		}
		// vsdc
		else {
			
			userInteractionContainer = new UserInteractionContainer(
					cardProfile.getMobileCardProfileBusinessLogic(), sukCount, fetchIndex, status);
		
			liteProfile = new BusinessProfileContainer
					(cardProfile.getmobileCardProfileVisaLite(), cards);
			
		}
		
	}
	
}
