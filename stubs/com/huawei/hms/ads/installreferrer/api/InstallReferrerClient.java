package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for Huawei's HMS install-referrer client (com.huawei.hms.ads.installreferrer.api), which Maven Central
 * does not serve. It has only the members com.obsalio.nmhms.NMInstallReferrerHelper calls, and it stands for the
 * on-device referrer service: a connection hands back the ReferrerDetails set with setReferrerDetails(), or reports
 * the service unavailable (response code 1) while none is set.
 */
public abstract class InstallReferrerClient {

    private static ReferrerDetails serviceDetails;

    // What the stand-in service hands back; null = service unavailable.
    public static void setReferrerDetails(ReferrerDetails details) {
        serviceDetails = details;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(InstallReferrerStateListener listener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract ReferrerDetails getInstallReferrer();

    public static final class Builder {

        Builder() {
        }

        public InstallReferrerClient build() {
            return new ServiceConnection();
        }
    }

    private static final class ServiceConnection extends InstallReferrerClient {

        private ReferrerDetails details;

        @Override
        public void startConnection(InstallReferrerStateListener listener) {
            details = serviceDetails;
            listener.onInstallReferrerSetupFinished(details != null ? 0 : 1);
        }

        @Override
        public void endConnection() {
            details = null;
        }

        @Override
        public boolean isReady() {
            return details != null;
        }

        @Override
        public ReferrerDetails getInstallReferrer() {
            return details;
        }
    }
}
