package com.ralvadex.nevkart.akillikent;

import android.app.Application;

public class KUApplication extends Application {

    private KUBusinessLogic kuBusinessLogic;

    @Override
    public void onCreate() {
        super.onCreate();
        kuBusinessLogic = new KUBusinessLogic(this);
    }

    public KUBusinessLogic getKUBusinessLogic() {
        return kuBusinessLogic;
    }
}
