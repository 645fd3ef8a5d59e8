package com.beldevex.mastercard.mcbp.remotemanagement;

public final class RemoteObserverImpl implements RemoteObserver {
	final RemoteManager manager;

	public RemoteObserverImpl(RemoteManager manager) {
		this.manager = manager;
	}
}
