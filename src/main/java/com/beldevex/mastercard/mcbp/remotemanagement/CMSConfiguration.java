package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface CMSConfiguration {
	public abstract String getWspId();

	public abstract String getServiceProviderId();

	public abstract boolean isVerified();

	public abstract String urlInit();
}
