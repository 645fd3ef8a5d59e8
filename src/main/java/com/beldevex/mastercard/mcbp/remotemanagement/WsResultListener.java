package com.beldevex.mastercard.mcbp.remotemanagement;

public abstract interface WsResultListener {
	public abstract void retry(SessionData session,
			WsRequestState requestState);

	public abstract void onError(String message);

	public abstract void onFinish();
}
