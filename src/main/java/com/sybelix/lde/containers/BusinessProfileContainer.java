package com.sybelix.lde.containers;

import com.sybelix.core.profile.DC_CP_CBP;

import java.util.List;

/** 
 * Container, that holds the {@link DC_CP_CBP} business profile and the cards within a {@link List}.
 *
 */
public final class BusinessProfileContainer  {

	public final DC_CP_CBP businessProfile; 
	/**
	 * The caller's list reference is stored as given, so the caller's later changes show through.
	 */
	public List cards;
	
	public BusinessProfileContainer(DC_CP_CBP businessProfile, List cards) {
		this.businessProfile = businessProfile;
		this.cards = cards;
	}
	
}
