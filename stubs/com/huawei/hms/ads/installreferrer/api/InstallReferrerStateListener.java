package com.huawei.hms.ads.installreferrer.api;

// Stand-in for Huawei's HMS install-referrer listener (see InstallReferrerClient).
public interface InstallReferrerStateListener {

    // 0 = connected, 1 = service unavailable
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
