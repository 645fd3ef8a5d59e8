package com.beldevex.mastercard.mcbp.core;

import com.beldevex.hcelib.LockType;
import com.sybelix.crypto.CryptoException;
import com.sybelix.mobile_api.bytes.ApduBuffer;

/**
 * Device information, filled in by the platform implementation.
 */
public abstract class DeviceInfo {
    public String platform;
    public String osVersion;
    public String osIncremental;
    public String manufacturer;
    public String model;
    public String product;
    public String androidId;
    public String nfcAvailable;
    public String macAddress;
    public String screenResolution;
    public String fingerprint;
    public String version;
    public boolean tampered;

    public abstract ApduBuffer computeDeviceHash(ApduBuffer walletId, String imei, String mac) throws CryptoException;

    public abstract String getDeviceId();

    public abstract LockType getLockType();

    public abstract boolean isScreenUnlocked();

    public abstract boolean isNetworkConnected();

    public abstract boolean isDebuggerAttached();

    public abstract boolean isEmulator();

    public final String getImei() {
        return getDeviceId();
    }

    public final boolean isSimulator() {
        return isEmulator();
    }
}
