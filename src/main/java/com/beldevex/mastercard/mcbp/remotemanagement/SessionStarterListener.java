package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface SessionStarterListener {
	public abstract void onError(RegisterResultStatus paramRegisterResultStatus,
			String paramString);

	public abstract void onSuccess();
}
