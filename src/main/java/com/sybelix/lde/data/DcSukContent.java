/*
 * Holds the fields of one single-use key record as buffers and checks their lengths. isValid
 * enforces the sizes given in the field comments, which guarantees that DcSuk.getSessionKey finds
 * the required buffers. Hash, Temp_Key_Info and RFU are never checked, so any length or null
 * passes.
 */
package com.sybelix.lde.data;

import com.sybelix.mobile_api.bytes.ApduBuffer;

import java.io.Serializable;

public class DcSukContent implements Serializable
{
	/**
	 * Required attributes are marked with a "not null" comment.
	 */
	private ApduBuffer Hash;
	
	private ApduBuffer ATC; // not null		2  byte
	
	private ApduBuffer TMP_CL_UMD; // not null     16 byte
	
	private ApduBuffer TMP_CL_MD; // not null      16 byte
	
	private ApduBuffer TMP_RP_UMD; //				16 byte
	
	private ApduBuffer TMP_RP_MD; // 			16 byte
	
	private ApduBuffer Temp_Key_Info;
	
	private ApduBuffer RFU;
	
	private ApduBuffer IDN; // not null  either 8 or 16 byte
	
	
	
	public ApduBuffer getATC() {
		return ATC;
	}
	public ApduBuffer getHash() {
		return Hash;
	}
	public ApduBuffer getIDN() {
		return IDN;
	}
	public ApduBuffer getRFU() {
		return RFU;
	}
	public ApduBuffer getTMP_CL_MD() {
		return TMP_CL_MD;
	}
	public ApduBuffer getTMP_CL_UMD() {
		return TMP_CL_UMD;
	}
	public ApduBuffer getTMP_RP_MD() {
		return TMP_RP_MD;
	}
	public ApduBuffer getTMP_RP_UMD() {
		return TMP_RP_UMD;
	}
	public ApduBuffer getTemp_Key_Info() {
		return Temp_Key_Info;
	}
	/**
	 * Checks if all required fields are set
	 * 
	 * @return true if well formed
	 */
	public boolean isValid()
	{
		// Both contactless keys are required and must be exactly 16 bytes. A null buffer fails
		// before its length is read, so no exception occurs.
		if (TMP_CL_UMD == null || TMP_CL_UMD.getLength() != 16
				|| TMP_CL_MD == null || TMP_CL_MD.getLength() != 16)
		{
			return false;
		}
		
		// The remote-payment keys are optional: null passes, but a present key must be 16 bytes.
		if (TMP_RP_UMD != null && TMP_RP_UMD.getLength() != 16)
		{
			return false;
		}
		
		if (TMP_RP_MD != null && TMP_RP_MD.getLength() != 16)
		{
			return false;
		}
		
		// IDN accepts only 8 or 16 bytes, so a 12-byte IDN returns false.
		if (IDN == null || (IDN.getLength() != 8 && IDN.getLength() != 16))
		{
			return false;
		}
		
		// ATC must be exactly 2 bytes. True is returned only after every earlier check has passed.
		if (ATC == null || ATC.getLength() != 2)
		{
			return false;
		}
		
		return true;
	}
	public void setATC(ApduBuffer aTC) {
		ATC = aTC;
	}
	public void setHash(ApduBuffer hash) {
		Hash = hash;
	}
	public void setIDN(ApduBuffer iDN) {
		IDN = iDN;
	}
	public void setRFU(ApduBuffer rFU) {
		RFU = rFU;
	}
	public void setTMP_CL_MD(ApduBuffer tMP_CL_MD) {
		TMP_CL_MD = tMP_CL_MD;
	}
	public void setTMP_CL_UMD(ApduBuffer tMP_CL_UMD) {
		TMP_CL_UMD = tMP_CL_UMD;
	}
	public void setTMP_RP_MD(ApduBuffer tMP_RP_MD) {
		TMP_RP_MD = tMP_RP_MD;
	}
	public void setTMP_RP_UMD(ApduBuffer tMP_RP_UMD) {
		TMP_RP_UMD = tMP_RP_UMD;
	}
	public void setTemp_Key_Info(ApduBuffer temp_Key_Info) {
		Temp_Key_Info = temp_Key_Info;
	}
	
	/**
	 * Prints every buffer through its own toString, the key fields included.
	 */
	@Override
	public String toString() {
		return "DcSukContent [Hash=" + Hash + ", ATC=" + ATC + ", TMP_CL_UMD="
				+ TMP_CL_UMD + ", TMP_CL_MD=" + TMP_CL_MD + ", TMP_RP_UMD="
				+ TMP_RP_UMD + ", TMP_RP_MD=" + TMP_RP_MD + ", Temp_Key_Info="
				+ Temp_Key_Info + ", RFU=" + RFU + ", IDN=" + IDN + "]";
	} 
}
