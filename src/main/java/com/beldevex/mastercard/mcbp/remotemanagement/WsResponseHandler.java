package com.beldevex.mastercard.mcbp.remotemanagement;

final class WsResponseHandler implements RemoteOperationListener {
	final RemoteManager manager;

	final WsRequestState requestState;
	final NotificationWSResponseData responseData;
	final WsResultListener callback;
	final SessionData session;

	public final void onError(String message) {
		requestState.Data = message;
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

	public final void onComplete(String data, String dataId) {
		requestState.Data = data;
		requestState.recallFlag = dataId;

		requestState.incrementAttempts();
		if (responseData.getRecallWebService().equals("1")) {
			callback.retry(session, requestState);
			return;
		}

		callback.onFinish();
	}
}
