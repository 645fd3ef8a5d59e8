package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface WsResultListener {
	public abstract void retry(SessionData paramSessionData,
			WsRequestState paramWsRequestState);

	public abstract void onError(String paramString);

	public abstract void onFinish();
}
