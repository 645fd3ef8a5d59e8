package com.beldevex.mastercard.mcbp.remotemanagement;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public final class WsRequestState {
	public String URL;
	public String Data;
	public String WalletId;
	public int attempts;
	public String recallFlag;
	public String referenceNumber;
	public String notificationDate;
	public ApduBuffer sessionKeyBytes;

	public final void incrementAttempts() {
		this.attempts += 1;
	}
}
