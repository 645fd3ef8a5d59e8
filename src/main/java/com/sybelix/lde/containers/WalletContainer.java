/*
 * Holds wallet-level fields. getMethod decrypts a fixed hex constant with the crypto engine's key,
 * then twice reads text as a hex number and turns that number into bytes.
 */
package com.sybelix.lde.containers;

import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.CryptoException;
import com.sybelix.lde.data.MobileKeys;
import com.sybelix.mobile_api.bytes.ApduBuffer;
import com.sybelix.mobile_api.bytes.DefaultByteArrayImpl;

import java.math.BigInteger;

public final class WalletContainer {

	public String MobilePINBase;
	public String url;
	public MobileKeys keys;
	public ApduBuffer walletId;
	
	public static String getMethod()
	{
		String value = new String(new char[9]); // NULs: an undecodable constant matches no tag
		try {
			CryptoEngine crypto = new CryptoEngine();
			
			ApduBuffer buf = new DefaultByteArrayImpl("E3D2AE7B4CC592E7563A99A668A874E132D992A7FA067F5B9CEA72324983EC1A");
			
			buf = crypto.decrypt(buf, crypto.getKey(), false);
			
			// the result is hex encoded twice
			String  row = buf.getHexString();
			String p = new String(new BigInteger(row ,16).toByteArray());
			String d = new String(new BigInteger(p, 16).toByteArray());
			value = d;
		} catch (CryptoException | NumberFormatException e) {
			e.printStackTrace();
		}
		
        // Decoded text shorter than nine characters makes substring throw.
        return value.substring(0, 9);
	}
	
}
