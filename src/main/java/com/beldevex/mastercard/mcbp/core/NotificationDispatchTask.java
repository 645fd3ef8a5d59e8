/*
 * Routes one notification string to the business services: a payload holding ';' is split and its
 * first two parts go to setNotificationMessage, while any other payload is wrapped whole and
 * passed to openRemoteSession.
 */
package com.beldevex.mastercard.mcbp.core;

import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;

final class NotificationDispatchTask implements Runnable {
	final String notificationPayload;
	final HCExpertBusinessServices businessServices;

	NotificationDispatchTask(HCExpertBusinessServices services, String payload) {
		businessServices = services;
		notificationPayload = payload;
	}

	@Override
	public final void run() {
		try {
			// A payload holding ';' carries two parts for setNotificationMessage
			if (notificationPayload.contains(";")) {
				String[] event = notificationPayload.split(";");

				DefaultByteArrayImpl firstPart = new DefaultByteArrayImpl(event[0]);
				DefaultByteArrayImpl secondPart = new DefaultByteArrayImpl(event[1]);
				businessServices.setNotificationMessage(firstPart, secondPart);
			} else {
				DefaultByteArrayImpl event = new DefaultByteArrayImpl(notificationPayload);
				businessServices.openRemoteSession(event);
			}
		} catch (Exception e) {
			// Any exception from wrapping or either call ends here. It is reported to the
			// manager's error listener under the current functionType, or dropped when no listener
			// is set.
			if (businessServices.cms.errorListener != null) {
				businessServices.cms.errorListener.onStatusMessage(businessServices.cms.functionType, "EXCEPTION" + e.getLocalizedMessage());
			}
		}

	}
}
