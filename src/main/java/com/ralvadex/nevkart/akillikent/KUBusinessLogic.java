package com.ralvadex.nevkart.akillikent;

import android.app.Application;

import com.ralvadex.nevkart.akillikent.hce.HceBusinessLogic;

public class KUBusinessLogic {

    private final Application baseApplication;
    private final HceBusinessLogic hceBusinessLogic;

    // Built in Application.onCreate: the HCE service may start the process cold on a tap and needs HceCortexApp.
    public KUBusinessLogic(Application application) {
        this.baseApplication = application;
        this.hceBusinessLogic = new HceBusinessLogic(this, MainActivity.class);
        this.hceBusinessLogic.create();
    }

    public Application getBaseApplication() {
        return baseApplication;
    }

    public HceBusinessLogic getHceBusinessLogic() {
        return hceBusinessLogic;
    }
}
