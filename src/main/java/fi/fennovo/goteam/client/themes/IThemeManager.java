/*
 * Theme loading by identifier, either asynchronously or from local storage, plus a built-in
 * default theme and image lookup by URL as bytes, bitmap or promise.
 */
package fi.fennovo.goteam.client.themes;

import android.graphics.Bitmap;

import fi.fennovo.goteam.client.models.backend.theme.Theme;
import fi.fennovo.goteam.client.utilities.Promise;

public interface IThemeManager {
    Promise getTheme(Long themeId);
    Theme getCachedTheme(Long themeId);
    Theme defaultTheme();
    byte[] imageDataForUrl(String url);
    Bitmap imageForUrl(String url);
    Promise imageForUrlAsync(String url);
}
