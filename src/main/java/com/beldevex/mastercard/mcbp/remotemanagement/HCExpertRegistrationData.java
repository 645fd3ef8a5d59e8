package com.beldevex.mastercard.mcbp.remotemanagement;

public class HCExpertRegistrationData {
	private IssuerConfigItem[] issuerConfig;

	private String KcvConf;

	private String KcvMac;

	private String MkConf;

	private String MkMac;

	private String MobilePINBase;

	private String NotificationMessage;

	private String RemoteManagementUrl;

	private String ResponseCode;

	private String ResponseMessage;

	private String WalletId;

	public IssuerConfigItem[] getIssuerConfig() {
		return issuerConfig;
	}

	public String getKcvConf() {
		return KcvConf;
	}

	public String getKcvMac() {
		return KcvMac;
	}

	public String getMkConf() {
		return MkConf;
	}

	public String getMkMac() {
		return MkMac;
	}

	public String getMobilePINBase() {
		return MobilePINBase;
	}

	public String getNotificationMessage() {
		return NotificationMessage;
	}

	public String getRemoteManagementUrl() {
		return RemoteManagementUrl;
	}

	public String getResponseCode() {
		return ResponseCode;
	}

	public String getResponseMessage() {
		return ResponseMessage;
	}

	public String getWalletId() {
		return WalletId;
	}

	public void setIssuerConfig(IssuerConfigItem[] paramArrayOfIssuerConfigItem) {
		issuerConfig = paramArrayOfIssuerConfigItem;
	}

	public void setKcvConf(String paramString) {
		KcvConf = paramString;
	}

	public void setKcvMac(String paramString) {
		KcvMac = paramString;
	}

	public void setMkConf(String paramString) {
		MkConf = paramString;
	}

	public void setMkMac(String paramString) {
		MkMac = paramString;
	}

	public void setMobilePINBase(String paramString) {
		MobilePINBase = paramString;
	}

	public void setNotificationMessage(String paramString) {
		NotificationMessage = paramString;
	}

	public void setRemoteManagementUrl(String paramString) {
		RemoteManagementUrl = paramString;
	}

	public void setResponseCode(String paramString) {
		ResponseCode = paramString;
	}

	public void setResponseMessage(String paramString) {
		ResponseMessage = paramString;
	}

	public void setWalletId(String paramString) {
		WalletId = paramString;
	}

	public void wipe() {
		int i = 0;
		if (MkConf != null) {
			MkConf = "";
		}

		if (RemoteManagementUrl != null) {
			RemoteManagementUrl = "";
		}

		if (WalletId != null) {
			WalletId = "";
		}

		if (KcvConf != null) {
			KcvConf = "";
		}

		if (KcvMac != null) {
			KcvMac = "";
		}

		if (ResponseCode != null) {
			ResponseCode = "";
		}

		if (ResponseMessage != null) {
			ResponseMessage = "";
		}

		if ((issuerConfig == null) || (issuerConfig.length <= 0)) {
			return;
		}

		while (true) {
			if (i >= issuerConfig.length) {
				return;
			}

			IssuerConfigItem localIssuerConfigItem = issuerConfig[i];
			if (localIssuerConfigItem.name != null) {
				localIssuerConfigItem.name = "";
			}

			if (localIssuerConfigItem.value != null) {
				localIssuerConfigItem.value = "";
			}
			i += 1;
		}

	}
}
