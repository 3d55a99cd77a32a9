/*
 * Static getters and setters for app settings, all kept in one private SharedPreferences file
 * named "goteam.prefs". setContext must run before any other method, because every read and write
 * goes through sContext and would throw a NullPointerException while it is unset. Only strings and
 * booleans are stored directly: Long values are saved as decimal text and objects as JSON through
 * Helpers, and getLong and getObject parse that text back. Every write commits synchronously on
 * the calling thread.
 */
package fi.fennovo.goteam.client.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.master.ServiceProvider_DEPRECATED;

/** A static class that contains application preferences. */

public class Preferences {
    // MARK: - Public properties

    private static Context sContext;

    public static void setContext(Context context) {
        // Stores the application context rather than the one passed in, so the static field does
        // not keep an Activity alive.
        sContext = context.getApplicationContext();
    }

    public static String getUuid() {
        return Preferences.getString("uuid");
    }

    public static void setUuid(String uuid) {
        Preferences.set("uuid", uuid);
    }

    public static boolean       isShowIncompatibleServers() {
        return Preferences.getBoolean("showIncompatibleServiceProviders");
    }

    public static void setShowIncompatibleServers(boolean value) {
        Preferences.set("showIncompatibleServiceProviders", value);
    }


    public static ServiceProvider_DEPRECATED getSelectedServiceProvider() {
        return Preferences.getObject("selectedServiceProvider", ServiceProvider_DEPRECATED.class);
    }

    public static void setSelectedServiceProvider(ServiceProvider_DEPRECATED value) {
        Preferences.setObject("selectedServiceProvider", value);
    }


    public static boolean isSoundEnabled() {
        // Sound defaults to on when the key was never written, while the single-argument
        // getBoolean helper defaults other flags to false.
        return Preferences.getBoolean("soundEnabled", true);
    }

    public static void setSoundEnabled(boolean value) {
        Preferences.set("soundEnabled", value);
    }


    public static boolean isImperialSystemUsed() {
        return Preferences.getBoolean("imperialSystemUsed");
    }

    public static void setImperialSystemUsed(boolean value) {
        Preferences.set("imperialSystemUsed", value);
    }


    public static boolean               doNotShowCautionDialog() {
        // The getter and setter both use the key "doDotShowCautionDialog"; renaming it in only one
        // place would lose saved choices.
        return Preferences.getBoolean("doDotShowCautionDialog");
    }

    public static void                  setDoNotShowCautionDialog(boolean value) {
        Preferences.set("doDotShowCautionDialog", value);
    }


    public static String                getLanguage() {
        return Preferences.getString("language");
    }

    public static void setLanguage(String language) {
        Preferences.set("language", language);
    }


    /*!! are the key databases synchronized */
    public static boolean                   isKeyDatabaseSynchronized() {
        return Preferences.getBoolean("isKeyDatabaseSynchronized");
    }

    public static void                      setIsKeyDatabaseSynchronized(boolean isKeyDatabaseSynchronized) {
        Preferences.set("isKeyDatabaseSynchronized", isKeyDatabaseSynchronized);
    }


    /*!! last known location */
    public static GeoCoordinate getLastKnownCoordinate() {
        return Preferences.getObject("lastKnownCoordinate", GeoCoordinate.class);
    }

    public static void setLastKnownCoordinate(GeoCoordinate coordinate)
    {
        Preferences.setObject("lastKnownCoordinate", coordinate);
    }


    public static Long getSelectedServerGroupId() {
        // Returns null both when the key was never written and after it was set to null.
        return Preferences.getLong("selectedServerGroupId");
    }
    public static void setSelectedServerGroupId(Long id) {
        Preferences.set("selectedServerGroupId", id);
    }

    public static boolean doNotShowNoGpsDialog() {
        return Preferences.getBoolean("doNotShowNoGpsDialog", false);
    }

    public static void setDoNotShowNoGpsDialog(boolean value) {
        Preferences.set("doNotShowNoGpsDialog", value);
    }

    public static boolean doNotShowServiceProviderList() {
        return Preferences.getBoolean("doNotShowServiceProviderList", false);
    }

    public static void setDoNotShowServiceProviderList(boolean value) {
        Preferences.set("doNotShowServiceProviderList", value);
    }

    // MARK: - Helpers
    private static void set(final String key, final String value) {
        // The result of commit is not checked, so a failed write goes unnoticed.
        SharedPreferences.Editor set = sContext.getSharedPreferences("goteam.prefs", Context.MODE_PRIVATE).edit();
        set.putString(key, value);
        set.commit();
    }

    private static void set(final String key, final Long value) {
        // A null Long is passed on as a null string; SharedPreferences treats putString with null
        // as removing the key, so later reads return their default.
        if (value != null)
            Preferences.set(key, value.toString());
        else
            Preferences.set(key, (String) null);
    }

    private static void setObject(final String key, final Object object) {
        // Objects are saved as JSON text; a null object clears the key in the same way as a null
        // string.
        if (object != null)
            Preferences.set(key, Helpers.toJSON(object));
        else
            Preferences.set(key, (String) null);
    }

    /**
     * Booleans are stored natively, so a key written here cannot be read back through getString
     * without a ClassCastException from SharedPreferences.
     */
    private static void set(final String key, final boolean value) {
        SharedPreferences.Editor set = sContext.getSharedPreferences("goteam.prefs", Context.MODE_PRIVATE).edit();
        set.putBoolean(key, value);
        set.commit();
    }

    private static String getString(final String key) {
        return Preferences.getString(key, null);
    }

    private static String getString(final String key, final String defaultValue) {
        SharedPreferences get = sContext.getSharedPreferences("goteam.prefs", Context.MODE_PRIVATE);
        return get.getString(key, defaultValue);
    }

    private static Long getLong(final String key) {
        String typeName = Preferences.getString(key);
        // The text is parsed back, for example "42" becomes 42L; text that is not a number makes
        // Long.valueOf throw NumberFormatException.
        return typeName == null ? null : Long.valueOf(typeName);
    }

    private static boolean getBoolean(final String key) {
        return Preferences.getBoolean(key, false);
    }

    /**
     * The default applies only when the key is absent, not when it holds false.
     */
    private static boolean getBoolean(final String key, boolean defaultValue) {
        SharedPreferences get = sContext.getSharedPreferences("goteam.prefs", Context.MODE_PRIVATE);
        return get.getBoolean(key, defaultValue);
    }

    private static <T> T getObject(final String key, Class<T> theClass) {
        String json = Preferences.getString(key);
        // For example, the JSON written by setLastKnownCoordinate is parsed back into a
        // GeoCoordinate here; an absent key gives null without calling Helpers.
        return json == null ? null : Helpers.toObject(json, theClass);
    }
}
