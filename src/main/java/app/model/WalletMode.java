package app.model;

public enum WalletMode {
    MOBILE_APPLICATION,
    CLOUD,
    MOBILE_DEVICE,
    NONE;
}
