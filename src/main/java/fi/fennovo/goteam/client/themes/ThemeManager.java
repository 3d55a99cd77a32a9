/*
 * Fetches themes from the theme backend, keeps them and their images on disk per theme, and serves
 * image data by URL. getTheme compares the fetched theme's image URLs with those of the locally
 * saved copy. It downloads only new images through the cloud backend, deletes files for images no
 * longer referenced, then saves the theme model, which getCachedTheme later reads without network.
 * A lazily built default theme refers to bundled raw resources through prefixed pseudo-URLs, which
 * imageDataForUrl recognises and reads from resources instead of disk. Decoded bitmaps are shared
 * through a weak in-memory cache keyed by URL.
 */
package fi.fennovo.goteam.client.themes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.theme.Theme;
import fi.fennovo.goteam.client.models.backend.theme.ThemeBarItem;
import fi.fennovo.goteam.client.models.backend.theme.ThemeMenuItem;
import fi.fennovo.goteam.client.network.CloudBackend;
import fi.fennovo.goteam.client.network.ThemeBackend;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.utilities.ImageDecoder;
import fi.fennovo.goteam.client.utilities.Promise;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThemeManager implements IThemeManager {
    /**
     * Marks a pseudo-URL whose remainder is an Android raw resource id, used by the default theme
     * in place of a remote address.
     */
    private static final String LocalImagePrefix = "__local_theme_image__";

    private final ThemeBackend themeBackend;
    private final CloudBackend cloudBackend;
    private final IFileManager fileManager;
    private final Context context;

    /**
     * In-flight fetches keyed by theme id, so concurrent getTheme calls for the same id share one
     * backend request; the entry is removed when that request succeeds or fails.
     */
    private final Map<Long, Promise> runningGetPromises = new HashMap<>();
    /**
     * Weak references let decoded bitmaps be garbage-collected once nothing else holds them;
     * cleared entries are pruned when looked up.
     */
    private final Map<String, WeakReference<Bitmap>> imageMemoryCache = new HashMap<>();

    /**
     * Built by defaultTheme() on first call and null until then.
     */
    private Theme defaultTheme;

    public ThemeManager(
            ThemeBackend themeBackend,
            CloudBackend cloudBackend,
            IFileManager fileManager,
            Context context) {
        this.themeBackend = themeBackend;
        this.cloudBackend = cloudBackend;
        this.fileManager = fileManager;
        this.context = context;
    }

    /**
     * Resolution order: a null id resolves to null, and the default theme's id resolves at once to
     * the built-in theme. An id with a running fetch gets the shared promise; otherwise a new
     * backend fetch starts. If the fetch fails, the promise resolves to the previously saved theme
     * when one exists and rejects with the error otherwise.
     */
    public Promise getTheme(final Long identifier) {
        Promise promise;
        if (identifier == null) {
            promise = Promise.resolve(null);
        } else if (identifier.equals(defaultTheme().getId())) {
            promise = Promise.resolve(defaultTheme());
        } else if (runningGetPromises.containsKey(identifier)) {
            promise = runningGetPromises.get(identifier);
        } else {
            // The locally saved copy is the baseline for deciding which image files to download
            // and delete; an empty Theme is used when none exists, so every URL of the fetched
            // theme counts as new.
            Theme old = getCachedTheme(identifier);
            // Recorded before old is replaced, so the error handler knows whether a real saved
            // theme exists to fall back to.
            final boolean oldThemeFound = old != null;
            if (old == null) {
                old = new Theme();
            }

            final Theme oldTheme = old;

            runningGetPromises.put(
                    identifier,
                    themeBackend
                            .getTheme(identifier)
                            .then(new Promise.Callback<Theme>() {
                                @Override
                                public Object run(Theme theme) {
                                    Object ret;
                                    // A null result from the backend resolves to the default theme
                                    // instead of failing the chain.
                                    if (theme == null) {
                                        Log.d("GoTeam", "Theme " + identifier + " not found. This shouldn't happen. Using default theme.");
                                        ret = defaultTheme();
                                    } else {
                                        Set<String> oldImageUrls = oldTheme.imageUrls();
                                        Set<String> newImageUrls = theme.imageUrls();
                                        List<Promise> imageDownloadPromises = new ArrayList<>();
                                        // Only URLs absent from the saved copy are downloaded,
                                        // each into a file tied to that URL and theme id; e.g.
                                        // saved {a, b} and fetched {b, c} downloads only c.
                                        for (String newImageUrl : newImageUrls) {
                                            if (!oldImageUrls.contains(newImageUrl)) {
                                                FileHandle file = fileManager.dataFileForTheme(newImageUrl, theme.getId());
                                                Promise getFilePromise = cloudBackend.getFile(file, newImageUrl);
                                                imageDownloadPromises.add(getFilePromise);
                                            }
                                        }
                                        // Chains the downloads through Promise.all before handing
                                        // the theme on, so the save step below comes after them.
                                        ret = Promise.all(imageDownloadPromises).thenReturn(theme);
                                    }
                                    return ret;
                                }
                            })
                            .then(new Promise.Callback<Theme>() {
                                @Override
                                public Object run(Theme newTheme) {
                                    // Clears the in-flight entry so a later getTheme call fetches
                                    // again instead of reusing this finished promise.
                                    runningGetPromises.remove(identifier);
                                    Set<String> oldImageUrls = oldTheme.imageUrls();
                                    Set<String> newImageUrls = newTheme.imageUrls();

                                    // Continuing the example, saved {a, b} against fetched {b, c}
                                    // deletes the file for a; b stays, as it was neither
                                    // downloaded nor removed.
                                    for (String oldImageUrl : oldImageUrls) {
                                        if (!newImageUrls.contains(oldImageUrl)) {
                                            fileManager.dataFileForTheme(oldImageUrl, newTheme.getId()).delete();
                                        }
                                    }

                                    // Saving the model last lets getCachedTheme and the next
                                    // getTheme diff see this theme and its image set.
                                    fileManager.themeFile(newTheme.getId()).saveModel(newTheme);
                                    return newTheme;
                                }
                            })
                            .error(new Promise.Callback() {
                                @Override
                                public Object run(Object error) {
                                    runningGetPromises.remove(identifier);
                                    // A failed fetch still yields a theme when one was saved; with
                                    // no saved copy the error is passed on.
                                    return oldThemeFound ? oldTheme : Promise.reject(error);
                                }
                            })
            );

            // Returns the stored chain, the same promise that later callers for this id will share
            // while it runs.
            promise = runningGetPromises.get(identifier);
        }
        return promise;
    }

    /**
     * Synchronous, disk-only lookup: a null id or a missing saved file gives null, and the default
     * id gives the in-memory default theme.
     */
    public Theme getCachedTheme(Long identifier) {
        Theme theme = null;
        if (identifier != null) {
            if (identifier.equals(defaultTheme().getId())) {
                theme = defaultTheme();
            } else {
                FileHandle file = fileManager.themeFile(identifier);
                if (file.exists()) {
                    theme = file.loadModelOfClass(Theme.class);
                }
            }
        }
        return theme;
    }

    /**
     * Builds the default theme once and returns the same instance on every later call.
     */
    public Theme defaultTheme() {
        Theme theme;
        if (defaultTheme != null) {
            theme = defaultTheme;
        } else {
            defaultTheme = new Theme();
            // (long) Math.pow(2, 53) is exactly 9007199254740992; adding 1 as a long gives the id
            // 9007199254740993, which getTheme and getCachedTheme compare against to serve this
            // theme locally.
            defaultTheme.setId((long) Math.pow(2, 53) + 1);
            defaultTheme.setName("ActionTrack default theme");
            // Images point at bundled raw resources via prefixed pseudo-URLs that imageDataForUrl
            // reads back from resources.
            defaultTheme.setBackgroundImageUrl(urlForLocalImage(R.raw.default_theme_background));
            defaultTheme.setHeaderBackgroundImageUrl(urlForLocalImage(R.raw.default_theme_header_background));
            defaultTheme.setHeaderLogoUrl(urlForLocalImage(R.raw.default_theme_header_logo));
            defaultTheme.setListItemBackgroundColor("#ffffff");
            defaultTheme.setListItemTextColor("#000000");
            defaultTheme.setMainColor("#18A5BD");

            ThemeMenuItem searchActivityMenuItem = new ThemeMenuItem();
            searchActivityMenuItem.setType(ThemeMenuItem.Type.SearchActivity);
            searchActivityMenuItem.setImageUrl(urlForLocalImage(R.raw.default_theme_search_activity));
            searchActivityMenuItem.setBackgroundColor(defaultTheme.getListItemBackgroundColor());
            // defaultTheme() here returns the instance under construction, because the field was
            // assigned above, so it does not rebuild or recurse further.
            searchActivityMenuItem.setTextColor(defaultTheme().getListItemTextColor());

            ThemeMenuItem scanQrMenuItem = new ThemeMenuItem();
            scanQrMenuItem.setType(ThemeMenuItem.Type.ScanQrCode);
            scanQrMenuItem.setImageUrl(urlForLocalImage(R.raw.default_theme_scan_qr));
            scanQrMenuItem.setBackgroundColor(defaultTheme.getListItemBackgroundColor());
            scanQrMenuItem.setTextColor(defaultTheme().getListItemTextColor());

            // Bar items only get a type, plus a URL for the web link item.
            ThemeBarItem settingsButton = new ThemeBarItem();
            settingsButton.setType(ThemeBarItem.Type.Settings);
            ThemeBarItem webLinkButton = new ThemeBarItem();
            webLinkButton.setType(ThemeBarItem.Type.WebLink);
            webLinkButton.setUrl("http://www.vendor.example/");

            defaultTheme.setMenuItems(Arrays.asList(searchActivityMenuItem, scanQrMenuItem));
            defaultTheme.setBarItems(Arrays.asList(settingsButton, webLinkButton));
            theme = defaultTheme;
        }
        return theme;
    }

    /**
     * Returns raw bytes for a URL, or null when url is null or no saved file matches. Remote URLs
     * are searched across every saved theme's data files and the first existing file wins, since
     * images are stored per theme id and the caller does not name a theme.
     */
    public byte[] imageDataForUrl(String url) {
        byte[] data = null;
        if (url != null) {
            if (isLocalImageUrl(url)) {
                data = loadLocalImageDataForUrl(url);
            } else {
                List<Long> themeIds = fileManager.identifiersOfSavedThemes();
                for (Long themeId : themeIds) {
                    FileHandle file = fileManager.dataFileForTheme(url, themeId);
                    if (file.exists()) {
                        data = file.loadBinary().getData();
                        break;
                    }
                }
            }
        }
        return data;
    }

    /**
     * Synchronous: checks the weak cache, then reads and decodes on the calling thread.
     * BitmapFactory returns null for undecodable bytes, and null results are not cached, so a
     * later call tries again.
     */
    public Bitmap imageForUrl(String url) {
        Bitmap image = getMemoryCachedImage(url);
        if (image == null) {
            byte[] data = imageDataForUrl(url);
            if (data != null) {
                image = BitmapFactory.decodeByteArray(data, 0, data.length);
                putImageToMemoryCache(url, image);
            }
        }
        return image;
    }

    /**
     * A cache hit resolves at once. On a miss the bytes are still read on the calling thread, only
     * decoding goes through ImageDecoder, and a successful result is cached.
     */
    public Promise imageForUrlAsync(final String url) {
        Bitmap image = getMemoryCachedImage(url);

        Promise promise;
        if (image != null) {
            promise = Promise.resolve(image);
        } else {
            byte[] data = imageDataForUrl(url);
            promise = ImageDecoder.decodeImageAsync(data).then(new Promise.Callback<Bitmap>() {
                @Override
                public Object run(Bitmap bitmap) {
                    putImageToMemoryCache(url, bitmap);
                    return bitmap;
                }
            });
        }
        return promise;
    }

    /**
     * E.g. resource id 42 becomes "__local_theme_image__42".
     */
    private String urlForLocalImage(int resId) {
        return LocalImagePrefix + resId;
    }

    private boolean isLocalImageUrl(String url) {
        return url.startsWith(LocalImagePrefix);
    }

    /**
     * Inverse of urlForLocalImage: "__local_theme_image__42" yields 42. A non-numeric remainder
     * makes Integer.valueOf throw NumberFormatException.
     */
    private byte[] loadLocalImageDataForUrl(String url) {
        String resIdStr = url.substring(LocalImagePrefix.length());
        int resId = Integer.valueOf(resIdStr);
        return ImageDecoder.readRawResourceData(context, resId);
    }

    /**
     * A reference whose bitmap has been collected is dropped here, so the map does not keep dead
     * entries.
     */
    private Bitmap getMemoryCachedImage(String url) {
        WeakReference<Bitmap> ref = imageMemoryCache.get(url);
        if (ref != null) {
            Bitmap image = ref.get();
            if (image != null) {
                return image;
            } else {
                imageMemoryCache.remove(url);
            }
        }

        return null;
    }

    /**
     * Null images are skipped, so failed decodes are never remembered.
     */
    private void putImageToMemoryCache(String url, Bitmap image) {
        if (image != null) {
            imageMemoryCache.put(url, new WeakReference<>(image));
        }
    }
}
