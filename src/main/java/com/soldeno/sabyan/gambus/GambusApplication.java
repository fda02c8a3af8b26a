/*
 * Stores the Application in a static field at process start, so helpers can reach a Context
 * without one being passed in.
 */
package com.soldeno.sabyan.gambus;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: it hands its context to the static helpers that are called without one
 * (NetworkUtils, the cache directory of AudioCacheMap).
 */
public class GambusApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is null until onCreate runs. Keeping the Application, rather than an Activity, is
        // long-lived and does not pin a screen.
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
