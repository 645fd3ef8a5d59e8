/*
 * Builds and wires the payment service graph from the settings given to the constructor.
 * initServices first runs the one-time global singleton setup, then creates a crypto engine, a
 * local data engine over it, and an HTTP sender loaded with an optional asset certificate and the
 * host name. Those feed a RemoteManager, which, together with the data engine's card cache and an
 * NFC cards manager, feeds the business services object. Every built field stays null until
 * initServices runs.
 */
package com.beldevex.hcelib;

import android.content.Context;

import device.DeviceEngineFactory;
import app.http.HttpRequestSender;
import app.response.FlexResponseDeserializer;
import com.beldevex.mastercard.mcbp.core.DeviceInfoProvider;
import com.beldevex.mastercard.mcbp.core.HCExpertBusinessServices;
import com.beldevex.mastercard.mcbp.core.NfcDefaultCardsManager;
import com.beldevex.mastercard.mcbp.remotemanagement.BitmapFileSaver;
import com.beldevex.mastercard.mcbp.remotemanagement.CMSConfiguration;
import com.beldevex.mastercard.mcbp.remotemanagement.RemoteManager;
import com.sybelix.crypto.CryptoEngine;
import com.sybelix.crypto.DefaultCryptoEngine;
import com.sybelix.lde.LocalDataEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AppInitializer {

    private CryptoEngine cryptoProvider;
    private LocalDataEngine deviceEngine;
    private RemoteManager remoteManager;

    /**
     * Sender handed to RemoteManager; initServices sets its certificate and host name before
     * RemoteManager is built.
     */
    private HttpRequestSender parameters;

    private  CMSConfiguration cmsConfiguration;
    private String certificate;
    private String hostName;
    private boolean activateReplenishment;
    private boolean deactivatePushNotif;
    private Context appCtx;
    private Class hceServiceClass;
    private Class defaultActivityClass;

    /**
     * Package-visible so the owning Application can register it for activity lifecycle events;
     * null until initServices runs.
     */
    AppLifecycleCallbacks lifecycleCallbacks;

    HCExpertBusinessServices businessServices;

    /**
     * Only stores the arguments and creates nothing yet. certificate is an asset file name, and
     * null means no certificate is loaded.
     */
    public AppInitializer( Context ctx, CMSConfiguration cmsConfiguration, Class hceServiceClass, Class defaultActivityClass, String certificate, String hostName, boolean activateReplenishment, boolean deactivatePushNotif) {
        this.appCtx = ctx;
        this.cmsConfiguration = cmsConfiguration;
        this.hceServiceClass = hceServiceClass;
        this.defaultActivityClass = defaultActivityClass;
        this.hostName = hostName;
        this.certificate = certificate;
        this.activateReplenishment = activateReplenishment;
        this.deactivatePushNotif = deactivatePushNotif;
    }

    public final AppInitializer initServices() {

        // Enforce Singletons init
        Bootstrap.initializeSingletons();
        // DeviceEngineFactory requires the concrete DefaultCryptoEngine type, hence the cast on
        // the next line.
        cryptoProvider = new DefaultCryptoEngine();
        DeviceEngineFactory deviceEngineFactory = new DeviceEngineFactory(appCtx,(DefaultCryptoEngine) cryptoProvider);
        deviceEngine = new LocalDataEngine(deviceEngineFactory);
        parameters = new HttpRequestSender();

        // Stays null when no certificate name is given or reading the asset throws, and the sender
        // then receives null.
        byte[] cert = null;

        try {
            if (certificate!=null){
                 // try-with-resources closes the asset stream even if a read throws.
                 try (InputStream inputStream = appCtx.getAssets().open(certificate)) {
                 ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
                 int i;
                 // Copies one byte at a time until read returns -1 at end of stream, so a 3-byte
                 // asset yields a 3-element array.
                 while((i = inputStream.read())!= -1) {
                     byteArrayBuffer.write(i);
                 }
                 cert = byteArrayBuffer.toByteArray();
                 }
             }
         } catch (IOException e) {
            //Erreur - Impossible de charger le fichier qui contient le certificat
        }

        // cert is only set after the whole read succeeds, so the sender gets either the full
        // certificate or null, never a partial buffer.
        parameters.certificate = cert;
        parameters.hostName = hostName;

        // RemoteManager shares the data engine's interaction handler and data store, and the same
        // crypto engine instance created above.
        remoteManager = new RemoteManager(parameters, cmsConfiguration, new DeviceInfoProvider(appCtx), new FlexResponseDeserializer(), deviceEngine.interactionHandler, deviceEngine.data, cryptoProvider, new BitmapFileSaver(appCtx), deactivatePushNotif);
        // Built after RemoteManager because it takes it as an argument; the replenishment flag
        // goes here, while the push flag went to RemoteManager.
        businessServices = new HCExpertBusinessServices(remoteManager,deviceEngine.cardCache,new NfcDefaultCardsManager(appCtx,deviceEngine, hceServiceClass, defaultActivityClass), activateReplenishment);
        lifecycleCallbacks = new AppLifecycleCallbacks();
        // Returning this lets callers chain the constructor and initServices in one expression.
        return this;
    }


}
