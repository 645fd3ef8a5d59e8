package com.beldevex.mastercard.mcbp.remotemanagement;

public final class ManagerRef {
	public final RemoteManager manager;

	public ManagerRef(RemoteManager manager) {
		this.manager = manager;
	}
}
