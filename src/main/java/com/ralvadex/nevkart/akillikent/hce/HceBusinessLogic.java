/*
 * Holds the app's HCE wallet state. It builds the card-emulation app object, checks the device for
 * NFC and host card emulation, and drives wallet initialization and registration for a customer,
 * reporting results through SimpleCallback. create() must run first, because initializeIfNot,
 * register and getHceCortexServices all dereference the object it builds. initializeIfNot falls
 * through to register when registration is needed, so one callback can receive the outcome of
 * either step. Listener callbacks set isWalletActivated and isRegistrationNeeded, and logout
 * clears them.
 */
package com.ralvadex.nevkart.akillikent.hce;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.util.Log;

import pelriren.hcecortex.HceCortexApp;
import pelriren.hcecortex.HceCortexServices;
import pelriren.hcecortex.userInterface.CortexCMSConfiguration;
import pelriren.hcecortex.userInterface.InitializationListener;
import pelriren.hcecortex.userInterface.WalletActivationListener;

import com.ralvadex.nevkart.akillikent.KUBusinessLogic;

public class HceBusinessLogic {

    /**
     * Cached adapter shared by hasNFCSupport and isNFCEnabled. It stays null on devices without an
     * adapter, so each call queries again.
     */
    private NfcAdapter nfcAdapter;
    private HceCortexApp hceCortexApp;
    private KUBusinessLogic kuBusinessLogic;
    private boolean isWalletActivated = false;
    private boolean isRegistrationNeeded = false;
    private boolean checkReplenishmentCalledOnce = false;
    /**
     * Handed to the library as the default HCE class.
     */
    private Class<?> defaultActivity;

    public HceBusinessLogic(KUBusinessLogic kuBusinessLogic, Class<?> defaultActivity) {
        this.kuBusinessLogic = kuBusinessLogic;
        this.defaultActivity = defaultActivity;
    }

    public boolean isWalletActivated() {
        return isWalletActivated;
    }

    public boolean isRegistrationNeeded() {
        return isRegistrationNeeded;
    }

    public HceCortexServices getHceCortexServices() {
        // Throws NullPointerException if create() has not been called.
        return hceCortexApp.getHceCortexServices();
    }

    public HceCortexApp getHceCortexApp() {
        return hceCortexApp;
    }

    /**
     * Resets only the flags; the app object and the cached adapter are kept.
     */
    public void logout() {
        this.isWalletActivated = false;
        this.isRegistrationNeeded = false;
        this.checkReplenishmentCalledOnce = false;
    }

    public void create() {
        // The anonymous subclass supplies the configuration, the default activity and the service
        // class. Calling create() again replaces the object.
        hceCortexApp = new HceCortexApp(kuBusinessLogic.getBaseApplication()) {

            @Override
            public CortexCMSConfiguration setCortexCMSConfiguration() {
                return new HceConfiguration();
            }

            @Override
            public Class<?> setDefaultHceClass() {
                return defaultActivity;
            }

            @Override
            public Class<?> setHCEServiceClass() {
                return AppHceService.class;
            }
        };
    }

    public boolean hasNFCSupport() {
        // Both conditions are needed: a device with an NFC adapter but without the HCE feature
        // yields false.
        boolean hasFeature = kuBusinessLogic.getBaseApplication().getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        if (nfcAdapter == null)
            nfcAdapter = ((NfcManager) kuBusinessLogic.getBaseApplication()
                    .getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();

        return ((hasFeature && nfcAdapter != null));
    }

    public boolean isNFCEnabled() {
        if (nfcAdapter == null)
            nfcAdapter = ((NfcManager) kuBusinessLogic.getBaseApplication()
                    .getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
        // Reports false when there is no adapter rather than throwing.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public void register(final String customerId, final Context context, final SimpleCallback callback) {
        // A caller can receive several onDone calls if the library reports more than one of these
        // events, for example processing followed by activation.
        hceCortexApp.getHceCortexServices().register(customerId, new WalletActivationListener() {

            @Override
            public void onWalletActivated() {
                Log.i("onWalletActivated", "HCE register onWalletActivated true");
                // Success is the only path here that clears isRegistrationNeeded.
                isRegistrationNeeded = false;
                isWalletActivated = true;
                callback.onDone(true);
            }

            @Override
            public void onActivationStarted() {
            }

            @Override
            public void onCreateHceFinished() {
                Log.i("onCreateHceFinished", "HCE register onCreateHceFinished true");
                // The extra argument is a fresh SimpleCallback, whose methods do nothing. No flags
                // change here.
                callback.onDone(true, new SimpleCallback());
            }

            @Override
            public void onActivationError(String errorCode, String errorMessage, String action, int httpStatus) {
                isWalletActivated = false;
                // isRegistrationNeeded is left unchanged on failure.
                callback.onDone(false);
            }

            @Override
            public void onActivationProcessing() {
                // Reports success although the flags stay unchanged and activation is not yet
                // confirmed.
                callback.onDone(true);
            }

            @Override
            public void onNetWorkError() {
                isWalletActivated = false;
                callback.onDone(false);
            }
        });
    }

    public void initializeIfNot(final String customerId, final Context context, final SimpleCallback callback) {
        hceCortexApp.getHceCortexServices().initialize(customerId, new InitializationListener() {
            @Override
            public void onRegistrationNeeded() {
                isRegistrationNeeded = true;
                isWalletActivated = false;
                // Reuses the caller's callback, so the caller gets the registration outcome
                // instead of a separate initialization result.
                register(customerId, context, callback);
            }

            @Override
            public void onError(String errorCode, String errorMessage, String action, int httpStatus) {
                // An initialization error is also treated as needing registration.
                isRegistrationNeeded = true;
                isWalletActivated = false;
                callback.onDone(false);
            }

            @Override
            public void onMPAReady() {
                // isRegistrationNeeded is left as it was.
                isWalletActivated = true;
                callback.onDone(true);
            }
        });
    }

}
