package com.beldevex.mastercard.mcbp.remotemanagement;

public enum RegisterResultStatus {
	SUCCESS,

	ERROR_MCBP,

	ERROR_NETWORK,

	ERROR_URL,

	ERROR_ALREADY_INITIALIZED,

	ERROR_UNREGISTER
}
