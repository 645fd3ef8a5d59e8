package com.beldevex.mastercard.mcbp.remotemanagement;

final class NotificationCallback implements WsResultListener {
	final RemoteManager manager;

	final NotificationWSResponseData responseData;

	NotificationCallback(RemoteManager paramRemoteManager,
			NotificationWSResponseData paramNotificationWSResponseData) {
		manager = paramRemoteManager;
		responseData = paramNotificationWSResponseData;
	}

	public final void onError(String message) {
		if (manager.errorListener != null) {
			manager.errorListener.onStatusMessage(responseData.getFunctionType(),
					message);
		}
	}

	public final void onFinish() {
		if (manager.errorListener != null) {
			manager.errorListener.onStatus(responseData.getFunctionType());
		}
	}

	public final void retry(SessionData session,
			WsRequestState requestState) {
		manager.manageWallet(session, requestState);
	}
}
