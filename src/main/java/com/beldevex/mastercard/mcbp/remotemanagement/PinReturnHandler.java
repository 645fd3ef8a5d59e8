package com.beldevex.mastercard.mcbp.remotemanagement;

final class PinReturnHandler implements PinGetter {
	final RemoteManager manager;
	final SessionData session;
	final WsRequestState requestState;
	final RemoteOperationListener nextStep;

	public final void returnPin(String pin) {
		session.stepData = manager.byteUtils.toBuffer(pin);

		session.attemptCount = (1 + requestState.attempts);

		new Thread(new PinSessionTask(this)).start();
	}

	PinReturnHandler(RemoteManager paramRemoteManager,
			SessionData paramSessionData, WsRequestState paramWsRequestState,
			RemoteOperationListener paramRemoteOperationListener) {
		manager = paramRemoteManager;
		session = paramSessionData;
		requestState = paramWsRequestState;
		nextStep = paramRemoteOperationListener;
	}
}
