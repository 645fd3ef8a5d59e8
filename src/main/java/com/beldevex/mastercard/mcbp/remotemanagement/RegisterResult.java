package com.beldevex.mastercard.mcbp.remotemanagement;

public final class RegisterResult {
	public final RegisterResultStatus status;
	public String errorCode;
	public String message;
	public HCExpertRegistrationData registrationData;

	public RegisterResult(RegisterResultStatus paramRegisterResultStatus) {
		status = paramRegisterResultStatus;
	}

	public RegisterResult(HCExpertRegistrationData paramHCExpertRegistrationData) {
		this(RegisterResultStatus.SUCCESS);
		registrationData = paramHCExpertRegistrationData;
	}

	public RegisterResult(RegisterResultStatus paramRegisterResultStatus,
			String paramString) {
		status = paramRegisterResultStatus;
		message = paramString;
	}

	public RegisterResult(RegisterResultStatus paramRegisterResultStatus,
			String paramString1, String paramString2) {
		status = paramRegisterResultStatus;
		errorCode = paramString1;
		message = paramString2;
	}
}
