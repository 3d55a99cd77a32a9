/*
 * Holds the library settings as mutable static fields that AndroidUtilsLib and the network tasks
 * read each time they log, so a change applies from the next log call.
 */
package fi.brivevo.androidutilslib.config;

/**
 * Library settings; the application may change them before AndroidUtilsLib.onAppCreate.
 */
public final class AndroidUtilsLibConfig {
    private AndroidUtilsLibConfig() {
    }

    public static class Task {
        /** Log tag used by the network tasks. */
        public static String DEFAULT_LOG_TAG = "AndroidUtilsLib";
        /** Whether the network tasks log their requests and failures. */
        public static boolean ENABLE_LOGGING = false;
    }
}
