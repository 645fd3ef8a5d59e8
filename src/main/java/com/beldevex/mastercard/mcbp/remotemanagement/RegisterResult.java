package com.beldevex.mastercard.mcbp.remotemanagement;

public final class RegisterResult {
	public final RegisterResultStatus status;
	public String errorCode;
	public String message;
	public HCExpertRegistrationData registrationData;

	public RegisterResult(RegisterResultStatus status) {
		this.status = status;
	}

	public RegisterResult(HCExpertRegistrationData registrationData) {
		this(RegisterResultStatus.SUCCESS);
		this.registrationData = registrationData;
	}

	public RegisterResult(RegisterResultStatus status,
			String message) {
		this.status = status;
		this.message = message;
	}

	public RegisterResult(RegisterResultStatus status,
			String errorCode, String message) {
		this.status = status;
		this.errorCode = errorCode;
		this.message = message;
	}
}
