package com.beldevex.mastercard.mcbp.remotemanagement;

public class NotificationWSResponseData {
	private int CurrentStep;

	private String Data;

	private int FunctionType;

	private String RecallWebService;

	private String ResponseCode;

	private String ResponseMessage;

	public int getCurrentStep() {
		return CurrentStep;
	}

	public String getData() {
		return Data;
	}

	public int getFunctionType() {
		return FunctionType;
	}

	public String getRecallWebService() {
		return RecallWebService;
	}

	public String getResponseCode() {
		return ResponseCode;
	}

	public String getResponseMessage() {
		return ResponseMessage;
	}

	public void setCurrentStep(int paramInt) {
		CurrentStep = paramInt;
	}

	public void setData(String paramString) {
		Data = paramString;
	}

	public void setFunctionType(int paramInt) {
		FunctionType = paramInt;
	}

	public void setRecallWebService(String paramString) {
		RecallWebService = paramString;
	}

	public void setResponseCode(String paramString) {
		ResponseCode = paramString;
	}

	public void setResponseMessage(String paramString) {
		ResponseMessage = paramString;
	}

	public void wipe() {
		if (ResponseCode != null) {
			ResponseCode = "";
		}

		if (ResponseMessage != null) {
			ResponseMessage = "";
		}

		if (Data != null) {
			Data = "";
		}

		if (RecallWebService != null) {
			RecallWebService = "";
		}
	}
}
