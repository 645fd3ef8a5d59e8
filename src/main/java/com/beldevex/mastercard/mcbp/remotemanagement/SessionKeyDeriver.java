package com.beldevex.mastercard.mcbp.remotemanagement;

import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.CryptoException;
import com.sybelix.mobile_api.bytes.ApduBuffer;

public final class SessionKeyDeriver {
	public CryptoEngine cipher;
	public ApduBuffer key;
	public ApduBuffer data;

	public final ApduBuffer deriveSessionKey() throws CryptoException {
		return this.cipher.encrypt(this.key, this.data).copyOfRange(0, 16);
	}
}
