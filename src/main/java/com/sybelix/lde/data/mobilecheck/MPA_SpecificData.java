/*
 * Serializable carrier of three text fields that describe the mobile payment application. Each
 * field has a plain getter and setter and appears in toString.
 */
package com.sybelix.lde.data.mobilecheck;

import java.io.Serializable;

public class MPA_SpecificData implements Serializable
{
	/**
	 * A fixed serial version keeps stored instances readable while the class stays compatible.
	 */
	private static final long serialVersionUID = -6757224252074022559L;
	
	//	Indicates status information of the MPA (Mobile Payment Application).
	private String status;
	
	//	Indicates the version of the MPA
	private String version;
	
	private String RFU;
	
	public String getRFU() {
		return RFU;
	}
	public String getStatus() {
		return status;
	}
	public String getVersion() {
		return version;
	}
	public void setRFU(String rFU) {
		RFU = rFU;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public String toString()
	{
		return "MPA_SpecificData [status=" + status + ", version=" + version
				+ ", RFU=" + RFU + "]";
	}
	
	
}
