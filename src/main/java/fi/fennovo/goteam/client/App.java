/*
 * Sets up the application at process start: it routes the utility library's task logging through
 * the app's log tag and debug flag, then initializes the library and the theme, then runs a
 * one-time cleanup. The cleanup marks the key database unsynchronized and deletes everything under
 * the external storage directory. A flag in the private preferences then stops the cleanup from
 * running again.
 */
package fi.fennovo.goteam.client;

import android.content.Context;
import android.content.SharedPreferences;

import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.persistence.FileManager;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.brivevo.androidutilslib.AndroidUtilsLib;
import fi.brivevo.androidutilslib.application.WorkApplication;
import fi.brivevo.androidutilslib.config.AndroidUtilsLibConfig;

import java.io.File;

/**
 * GoTeam application
 */
public class App extends WorkApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Config.LOG_TAG, "Creating application");
        
        //Setup logger
        AndroidUtilsLibConfig.Task.DEFAULT_LOG_TAG = Config.LOG_TAG;
        AndroidUtilsLibConfig.Task.ENABLE_LOGGING = Config.DEBUG;

        AndroidUtilsLib.onAppCreate(this);
        
        Theme_DEPRECATED.initialize(this);
        removePreBrandingData();
    }
    
    private void removePreBrandingData() {
        SharedPreferences prefs = getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE);
        // The flag is only written after every entry has been removed, so an interrupted or
        // postponed cleanup repeats in full on a later start.
        if(!prefs.getBoolean("preBrandingDataRemoved", false)) {
            Log.d(Config.LOG_TAG, "removing pre branding data");
            Preferences.setContext(this);
            Preferences.setIsKeyDatabaseSynchronized(false);
            File externalDir = FileManager.getExternalStorageDir(this);
            File[] files = externalDir.listFiles();
            // listFiles returns null when the directory cannot be read. Returning here leaves the
            // flag unset, so the preference reset and the deletion are both retried on the next
            // launch.
            if(files == null) {
                Log.d(Config.LOG_TAG, "external storage not readable, cleanup postponed");
                return;
            }
            for(File f : files) {
                Log.d(Config.LOG_TAG,
                        "removing file/dir: "+f.getAbsolutePath());
                FileManager.rm_rf(f);
            }

            Log.d(Config.LOG_TAG, "pre branding data removed");
            // commit() writes synchronously, so the flag is stored before onCreate continues.
            prefs.edit().putBoolean("preBrandingDataRemoved", true).commit();
        }
        
    }

}
