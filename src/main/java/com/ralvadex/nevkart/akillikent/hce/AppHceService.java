/*
 * Runs the app's host card emulation service: it hands the card-emulation base class the app
 * object built by HceBusinessLogic and otherwise logs each lifecycle event before passing it on to
 * the superclass. The app object is reached through the application, then KUBusinessLogic, then
 * HceBusinessLogic, so HceBusinessLogic.create() must already have run when the service starts.
 */
package com.ralvadex.nevkart.akillikent.hce;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import pelriren.hcecortex.CortexHceService;
import pelriren.hcecortex.HceCortexApp;

import com.ralvadex.nevkart.akillikent.KUApplication;
import com.ralvadex.nevkart.akillikent.KUBusinessLogic;

public class AppHceService extends CortexHceService {

    @Override
    public HceCortexApp setCortexApp() {
        Log.e("AppHceService", "setCortexApp");
        // Returns null if HceBusinessLogic.create() has not run yet, because that is the only
        // place the field is assigned.
        return getKUBusinessLogic().getHceBusinessLogic().getHceCortexApp();
    }

    public KUApplication getKUApplication() {
        Log.e("AppHceService", "getEgoApplication");
        // The cast throws ClassCastException unless the running Application object is a
        // KUApplication.
        return (KUApplication) getApplication();
    }

    public KUBusinessLogic getKUBusinessLogic() {
        Log.e("AppHceService", "getnKolayBusinessLogic");
        return getKUApplication().getKUBusinessLogic();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("AppHceService", "onStartCommand ");
        // START_STICKY asks the system to restart the service after it is killed. The start intent
        // itself is ignored.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.e("AppHceService", "onCreate");
        // This and the overrides below only log, then delegate. Keep the super call so the base
        // service still receives each event.
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e("AppHceService", "onDestroy ");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("AppHceService", "onConfigurationChanged ");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.e("AppHceService", "onLowMemory ");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.e("AppHceService", "onTrimMemory ");
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("AppHceService", "onUnbind ");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.e("AppHceService", "onRebind ");
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("AppHceService", "onTaskRemoved ");
        super.onTaskRemoved(rootIntent);
    }

}
