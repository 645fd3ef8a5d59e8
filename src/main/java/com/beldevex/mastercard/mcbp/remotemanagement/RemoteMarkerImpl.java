package com.beldevex.mastercard.mcbp.remotemanagement;

public final class RemoteMarkerImpl implements RemoteMarker {
	final RemoteManager manager;

	public RemoteMarkerImpl(RemoteManager manager) {
		this.manager = manager;
	}
}
