/*
 * Holds the confidentiality and MAC key buffers. wipe passes both to ByteUtil.clearBuffer.
 */
package com.sybelix.lde.data;

import com.sybelix.mobile_api.bytes.ApduBuffer;

import app.core.ByteUtil;

public class MobileKeys {

	private ApduBuffer confKey;
	private ApduBuffer macKey;

	public MobileKeys(ApduBuffer confKey, ApduBuffer macKey) {
		this.confKey = confKey;
		this.macKey = macKey;
	}

	public ApduBuffer getConfKey() {
		return confKey;
	}

	public ApduBuffer getMacKey() {
		return macKey;
	}

	public void setConfKey(ApduBuffer confKey) {
		this.confKey = confKey;
	}

	public void setMacKey(ApduBuffer macKey) {
		this.macKey = macKey;
	}

	/**
	 * The references stay set after wiping, so the getters return the cleared buffers.
	 */
	public void wipe() {
		ByteUtil.clearBuffer(confKey);
		ByteUtil.clearBuffer(macKey);
	}

}
