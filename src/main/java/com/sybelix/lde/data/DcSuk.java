/*
 * Pairs a key id with its key content and turns them into a SessionKey. getSessionKey reads the
 * content's buffers and picks a SessionKey constructor by how many info bytes exist.
 */
package com.sybelix.lde.data;

import com.sybelix.mobile_api.bytes.ApduBuffer;

import java.io.Serializable;

public class DcSuk implements Serializable
{
	private ApduBuffer TEMP_KEY_ID;
	
	private DcSukContent TEMP_KEY_CONTENT = new DcSukContent();
	
	public SessionKey getSessionKey()
	{
		ApduBuffer tmp_cl_umd = TEMP_KEY_CONTENT.getTMP_CL_UMD();
		ApduBuffer tmp_cl_md = TEMP_KEY_CONTENT.getTMP_CL_MD();
		ApduBuffer idn = TEMP_KEY_CONTENT.getIDN();
		ApduBuffer info = TEMP_KEY_CONTENT.getTemp_Key_Info();
		// A missing id becomes a null id string rather than an error.
		String id = TEMP_KEY_ID == null ? null : TEMP_KEY_ID.getHexString();
		// Null or empty info gives info 0. One byte gives that byte, with info2 left at 0. Two or
		// more bytes use bytes 0 and 1, so info 05 A1 gives 0x05 and 0xA1. Null required buffers
		// throw here, so the content should pass isValid first.
		if (info == null || info.getLength() < 2)
		{
			return new SessionKey(id, tmp_cl_umd.clone(), tmp_cl_md.clone(),
					info == null || info.getLength() == 0 ? 0 : info.getByte(0), TEMP_KEY_CONTENT.getATC().clone(), idn.clone());
		}
		else
		{
			return new SessionKey(id, tmp_cl_umd.clone(), tmp_cl_md.clone(),
					TEMP_KEY_CONTENT.getTemp_Key_Info().getByte(0), TEMP_KEY_CONTENT.getTemp_Key_Info().getByte(1),
					TEMP_KEY_CONTENT.getATC().clone(), idn.clone());
		}
	}
	
	public DcSukContent getTEMP_KEY_CONTENT() {
		return TEMP_KEY_CONTENT;
	}
	
	public ApduBuffer getTEMP_KEY_ID() {
		return TEMP_KEY_ID;
	}
	
	public void setTEMP_KEY_CONTENT(DcSukContent tEMP_KEY_CONTENT) {
		TEMP_KEY_CONTENT = tEMP_KEY_CONTENT;
	}
	
	public void setTEMP_KEY_ID(ApduBuffer tEMP_KEY_ID) {
		TEMP_KEY_ID = tEMP_KEY_ID;
	}
}
