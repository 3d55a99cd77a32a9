/*
 * Application subclass whose onCreate only runs the platform's own onCreate and adds no setup.
 */
package fi.brivevo.androidutilslib.application;

import android.app.Application;

/**
 * Base class for the applications that use this library.
 */
public class WorkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
