/*
 * Carries one session key: its id, two key buffers, up to two info bytes, the ATC and the IDN. The
 * fields are final, but the getters return the stored buffers themselves.
 */
package com.sybelix.lde.data;

import com.sybelix.mobile_api.bytes.ApduBuffer;

public class SessionKey
{
	private final String id;
	
	private final ApduBuffer	SK_UMD;
	
	private final ApduBuffer	SK_MD;
	
	private final byte		info;
	
	private final byte		info2;
	
	private final ApduBuffer	ATC; // 2 byte

	private final ApduBuffer IDN;

	/**
	 * Two-info form, which DcSuk uses when Temp_Key_Info has at least two bytes.
	 */
	public SessionKey(String id, ApduBuffer skUmd, ApduBuffer skMd, byte info, byte info2, ApduBuffer atc, ApduBuffer idn)
	{
		this.id = id;
		this.SK_UMD = skUmd;
		this.SK_MD = skMd;
		this.info = info;
		this.info2 = info2;
		this.ATC = atc;
		this.IDN = idn;
	}

	/**
	 * Single-info form that fixes info2 at 0. DcSuk uses it for null, empty or one-byte info.
	 */
	public SessionKey(String id, ApduBuffer skUmd, ApduBuffer skMd, byte info, ApduBuffer atc, ApduBuffer idn)
	{
		this.id = id;
		this.SK_UMD = skUmd;
		this.SK_MD = skMd;
		this.info = info;
		this.info2 = 0;
		this.ATC = atc;
		this.IDN = idn;
	}



	public ApduBuffer getATC() {
		return ATC;
	}

	public ApduBuffer getIDN() {
		return IDN;
	}

	public String getId()
	{
		return id;
	}
	
	public byte getInfo()
	{
		return info;
	}
	
	public byte getInfo2()
	{
		return info2;
	}
	
	public ApduBuffer getSK_MD()
	{
		return SK_MD;
	}
	
	public ApduBuffer getSK_UMD()
	{
		return SK_UMD;
	}

}
