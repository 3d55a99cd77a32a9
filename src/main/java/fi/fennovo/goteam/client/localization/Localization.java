/*
 * Picks a supported language and applies it to the app. A requested id that is not in the app's
 * language list falls back to the saved preference, then the device default, then "en". The chosen
 * locale becomes the process default and the context's resource configuration, and it is saved
 * back to Preferences.
 */
package fi.fennovo.goteam.client.localization;

import android.content.Context;
import android.content.res.Configuration;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.persistence.Preferences;

import java.util.Locale;

public class Localization
{
    public static void setLanguage(Context context, String langId)
    {
        Log.i("GoTeam", "Setting language to: " + langId);
        // Each fallback is checked with hasLanguage, so an unsupported id can never reach the
        // configuration. Only "en" is applied without a check.
        if (!hasLanguage(context, langId))
        {
            langId = Preferences.getLanguage();
            Log.i("GoTeam", "No such language, getting language from preferences: " + langId);
            if (!hasLanguage(context, langId))
            {
                langId = Locale.getDefault().getLanguage();
                Log.i("GoTeam", "No language saved in preferences, using device default language: " + langId);
                if (!hasLanguage(context, langId))
                {
                    langId = "en";
                    Log.i("GoTeam", "Device default language not supported, fallback to default: " + langId);
                }
            }
        }

        // A fresh Configuration holds only the locale. Setting Locale.setDefault as well means
        // later locale-dependent formatting uses the same language as the resources.
        Configuration config = new Configuration();
        config.locale = new Locale(langId);
        Locale.setDefault(config.locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        // The resolved id is saved, not the requested one. For example, a request for "xx" that
        // falls back to "fi" stores "fi".
        Preferences.setLanguage(langId);
    }
    private static boolean hasLanguage(Context context, String langId)
    {
        // A null or empty id counts as unsupported, which moves the caller on to the next
        // fallback.
        if ((langId == null) || (langId.length() <= 0))
        {
            return (false);
        }

        // Matching is exact and case-sensitive against R.array.languages, so "EN" does not match
        // an entry "en".
        String[] languages = context.getResources().getStringArray(R.array.languages);
        for (String language : languages)
        {
            if (language.equals(langId))
            {
                return (true);
            }
        }
        return (false);
    }
}
