package com.obsalio;

import java.util.HashMap;

// The app's callback for NMInstallReferrerHelper.trackInstallReferrer: the referrer parameters, or null and a reason.
public interface InstallReferrerResult {

    void onInstallReferrerReceived(HashMap<String, String> params, String error);
}
