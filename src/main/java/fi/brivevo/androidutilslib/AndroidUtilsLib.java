/*
 * Keeps the application context in a static field so library code can reach a Context without
 * being handed one. onAppCreate stores it and, when logging is on in AndroidUtilsLibConfig, logs
 * one line, and getAppContext returns it.
 */
package fi.brivevo.androidutilslib;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import fi.brivevo.androidutilslib.config.AndroidUtilsLibConfig;

/**
 * Library entry point; the application calls onAppCreate once, after setting AndroidUtilsLibConfig.
 */
public final class AndroidUtilsLib {
    private static Context sAppContext;

    private AndroidUtilsLib() {
    }

    public static void onAppCreate(Application app) {
        sAppContext = app.getApplicationContext();
        if (AndroidUtilsLibConfig.Task.ENABLE_LOGGING) {
            Log.d(AndroidUtilsLibConfig.Task.DEFAULT_LOG_TAG, "AndroidUtilsLib initialized");
        }
    }

    /** The application context given to onAppCreate, or null before it. */
    public static Context getAppContext() {
        return sAppContext;
    }
}
