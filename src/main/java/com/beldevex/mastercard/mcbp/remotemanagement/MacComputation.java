package com.beldevex.mastercard.mcbp.remotemanagement;

import com.sybelix.crypto.CryptoEngine;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.BufferFactory;

public final class MacComputation {
	public CryptoEngine macCipher;
	public ApduBuffer firstPart;
	public ApduBuffer secondPart;
	public ApduBuffer thirdPart;

	public final ApduBuffer buildMac() throws Exception {
		return this.macCipher.computeMac(BufferFactory.INSTANCE.copyOf(firstPart).append(secondPart)
				.append(thirdPart));
	}
}
