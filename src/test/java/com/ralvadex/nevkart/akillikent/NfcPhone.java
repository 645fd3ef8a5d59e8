package com.ralvadex.nevkart.akillikent;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;

/** The app on a phone with NFC and card emulation: the host's part, set up before the application starts. */
public class NfcPhone extends KUApplication {

    @Override
    public void onCreate() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ShadowPackageManager pm = shadowOf(getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_NFC, true);
        pm.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        super.onCreate();
    }
}
