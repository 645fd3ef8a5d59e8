package com.beldevex.hcelib;

import android.app.Application;

import com.beldevex.mastercard.mcbp.core.HCExpertBusinessServices;
import com.beldevex.mastercard.mcbp.remotemanagement.CMSConfiguration;

/**
 * Base Application. Subclasses supply the configuration through the abstract methods, which are
 * read again each time services are initialised.
 */
public abstract class HCExpertApplication extends Application {
    /**
     * Static so getApplication works without a Context. It is null until onCreate or
     * manualInitialisation stores an Application.
     */
    private static Application mcbpApplication;
    AppInitializer initializer;

    /**
     * Returns null before initialisation. It also returns null when the stored Application is not
     * an HCExpertApplication, because the ClassCastException is caught.
     */
    public static HCExpertApplication getApplication() {
        try {
            return (HCExpertApplication) mcbpApplication;
        } catch (Exception e) {
            return null;
        }
    }

    public static Application getMcbpApplication() {
        return mcbpApplication;
    }

    private static void setApplication(Application application) {
        mcbpApplication = application;
    }
    /** Retourne l'interface de gestion du cycle de vie de l'application  */

    public AppLifecycleCallbacks getApplicationLifeCycleCallbacks() {
        // initializer is null until onCreate or manualInitialisation has run, so this and
        // getBusinessService throw NullPointerException if called earlier.
        return initializer.lifecycleCallbacks;
    }

    /** Retourne l'interface relative à l'ensemble des services offerts par HCE */
    public HCExpertBusinessServices getBusinessService() {
        return initializer.businessServices;
    }

    /** Configure le CMS */
    public abstract CMSConfiguration setCMSConfiguration();

    /** Configure la classe du service HCE */
    public abstract Class setHceServiceClass();

    /** Configure l'Activity par défaut */
    public abstract Class setDefaultActivityClass();

    /** Nom du fichier certificat présent dans Assets */
    public abstract String setCertificate();

    /** Renseigne l'Url du serveur */
    public abstract String setHostName();

    /** Permet l'activation du Replenishment */
    public abstract boolean activateReplenishment();

    /** Permet la désactivation des messages de notification push */
    public abstract boolean deactivatePushNotifMessage();

    /**
     * Initialise les services à partir d'une Application fournie
     */
    public HCExpertApplication manualInitialisation(Application application) {
        setApplication(application);
        // The given Application is the context, while this object's abstract methods supply the
        // configuration. Lifecycle callbacks are registered on that Application, not on this one.
        initializer = new AppInitializer(application,
                setCMSConfiguration(),
                setHceServiceClass(),
                setDefaultActivityClass(),
                setCertificate(),
                setHostName(),
                activateReplenishment(),
                deactivatePushNotifMessage()).initServices();
        application.registerActivityLifecycleCallbacks(initializer.lifecycleCallbacks);
        return this;
    }

    /**
     * Initialise les constants nécessaires au bon fonctionnement de l'application
     */
    @Override
    public void onCreate() {
        super.onCreate();

        setApplication(this);
        // initServices must finish before registration, since lifecycleCallbacks is only created
        // at its end.
        initializer = new AppInitializer(this,
                setCMSConfiguration(),
                setHceServiceClass(),
                setDefaultActivityClass(),
                setCertificate(),
                setHostName(),
                activateReplenishment(),
                deactivatePushNotifMessage()).initServices();
        registerActivityLifecycleCallbacks(initializer.lifecycleCallbacks);

    }

    /** Redéfinissable */
    protected void onAppExit() {
    }

}
