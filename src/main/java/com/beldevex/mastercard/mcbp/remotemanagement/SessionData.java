package com.beldevex.mastercard.mcbp.remotemanagement;

import java.io.Serializable;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public final class SessionData implements Serializable {
	private static final long serialVersionUID = 320807141541105487L;
	ApduBuffer stepData;
	ApduBuffer sessionKey;
	public ApduBuffer encKey;
	public ApduBuffer stepCode;
	private int step = 0;
	public int attemptCount;

	public SessionData() {
		attemptCount = 0;
	}
}
