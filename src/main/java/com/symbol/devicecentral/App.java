/*
 * Stores the application context statically at startup for code without its own context; it stays
 * null until onCreate runs.
 */
package com.symbol.devicecentral;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
