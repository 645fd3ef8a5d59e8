/*
 * SessionStarterListener that closes the remote manager's session on any error, whatever the
 * status or message, and does nothing on success, so it only ever reacts to failures.
 */
package com.beldevex.mastercard.mcbp.core;

import com.beldevex.mastercard.mcbp.remotemanagement.RegisterResultStatus;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteManager;
import com.beldevex.mastercard.mcbp.remotemanagement.SessionStarterListener;

final class SessionResetListener implements SessionStarterListener {
	
	final HCExpertBusinessServices businessServices;

	SessionResetListener(HCExpertBusinessServices services) {
		businessServices = services;
	}

	@Override
	public final void onError(RegisterResultStatus status, String message) {
		RemoteManager manager = this.businessServices.cms;
		manager.closeSession();
	}

	@Override
	public final void onSuccess() {
	}
}
