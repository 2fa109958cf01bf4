package com.dalvofen.melody200.bestsongs;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, registered in the manifest. It keeps the application Context for the
 * static helpers that take none, such as NetworkUtil.isAvailable().
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run, so callers must check; NetworkUtil.isAvailable() then reports
     * no network.
     */
    static Context getContext() {
        return context;
    }
}
