package com.beldevex.mastercard.mcbp.remotemanagement;

public final class ManagerRefHolder {
	final ManagerRef managerRef;

	public ManagerRefHolder(ManagerRef managerRef) {
		this.managerRef = managerRef;
	}
}
