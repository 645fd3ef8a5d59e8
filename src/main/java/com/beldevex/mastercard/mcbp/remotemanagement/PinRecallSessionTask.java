package com.beldevex.mastercard.mcbp.remotemanagement;

import com.sybelix.crypto.CryptoException;

final class PinRecallSessionTask implements Runnable {
	final PinRecallReturnHandler parent;

	PinRecallSessionTask(PinRecallReturnHandler handler) {
		parent = handler;
	}

	public final void run() {
		try {
			parent.manager.submitPin(parent.session, parent.nextStep);
			return;
		} catch (CryptoException localCryptoException) {
			localCryptoException.printStackTrace();
			parent.nextStep.onError(localCryptoException.getMessage());
		}
	}
}
