package com.beldevex.mastercard.mcbp.remotemanagement;

final class WsResponseHandler implements RemoteOperationListener {
	final RemoteManager manager;

	final WsRequestState requestState;
	final NotificationWSResponseData responseData;
	final WsResultListener callback;
	final SessionData session;

	public final void onError(String paramString) {
		requestState.Data = paramString;
		requestState.recallFlag = "1";
		requestState.incrementAttempts();
		if (responseData.getRecallWebService().equals("1")) {
			callback.retry(session, requestState);
			return;
		}

		callback.onFinish();
	}

	WsResponseHandler(RemoteManager paramRemoteManager,
			WsRequestState paramWsRequestState,
			NotificationWSResponseData paramNotificationWSResponseData,
			WsResultListener paramWsResultListener, SessionData paramSessionData) {
		manager = paramRemoteManager;
		requestState = paramWsRequestState;
		responseData = paramNotificationWSResponseData;
		callback = paramWsResultListener;
		session = paramSessionData;
	}

	public final void onComplete(String paramString1, String paramString2) {
		requestState.Data = paramString1;
		requestState.recallFlag = paramString2;

		requestState.incrementAttempts();
		if (responseData.getRecallWebService().equals("1")) {
			callback.retry(session, requestState);
			return;
		}

		callback.onFinish();
	}
}
