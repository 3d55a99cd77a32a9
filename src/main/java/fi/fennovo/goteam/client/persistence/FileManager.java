package fi.fennovo.goteam.client.persistence;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import fi.fennovo.goteam.client.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;

/**
 * A manager for storing and retrieving unprocessed files.
 *
 * These files will contain keys, images, etc.
 * The content of these files will frequently be used by several models or used only transiently.
 *
 * Such files are meant to read and used quickly in order to get the data into models.
 *
 * All files are stored below a root directory given at construction.
 */
public class FileManager implements IFileManager {
    /**
     * Every directory below this root is created on demand by the getters, so even read-only
     * lookups create folders.
     */
    private final File mRootPath;

    /** Initialize a FileManager using a custom storage-root. */
    public FileManager(File rootPath) {
        mRootPath = rootPath;
    }

    /** create a new directory if it does not exist */
    private static File ensureDirectory(File dir) {
        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // that case from throwing. A plain file at the path, or a failed create, throws
        // RuntimeException.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new RuntimeException("Directory failure. " + dir.toString());
        }

        return dir;
    }

    /**
     * @return The app's external files directory, if external storage is mounted and the
     * directory is usable; otherwise the internal files directory.
     */
    public static File getExternalStorageDir(Context context) {
        File result;
        String state = Environment.getExternalStorageState();
        // The external files directory is used when storage is mounted. The internal files
        // directory is used when external storage is missing, or when getExternalFilesDir returns
        // null or no directory.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = context.getExternalFilesDir(null);
            // mkdir returns false for an existing directory, hence the isDirectory fallback.
            if (result == null || !(result.mkdir() || result.isDirectory())) {
                result = context.getFilesDir();
            }
        } else {
            result = context.getFilesDir();
        }

        return result;
    }

    // MARK: - Storing master data.

    /** @return The handle for the master info file.*/
    public FileHandle masterInfoFile() {
        // Path is <root>/master/info. Asking for the handle already creates the master directory.
        final File result = new File(getMasterDataDirectory(), "info");
        return new FileHandle(result);
    }


    // MARK: - Storing server/provider-specific data.

    /**
     * @return The identifiers of all saved keys - with the names converted into
     * decimal numbers
     */
    public List<Long> identifiersOfSavedKeys(String uuid) {
        final File dir = getKeysDirectory(uuid);
        // Only numeric folder names count, so the "diff" file in the same directory never shows up
        // as a key id.
        final List<Long> result = subFolderNamesAsNumbers(dir);

        return result;
    }


    /**
     * @param identifier A key instance's id.
     *
     * @return The handle that can be read/written for the specified `identifier`.
     */
    @Override
    public FileHandle keyInstanceFile(final long identifier, String uuid) {
        // With a uuid the path is <root>/keysByUuid/<uuid>/<id>/instance, otherwise
        // <root>/keys/<id>/instance. The key folder is created here.
        final File dir = getKeyDirectory(identifier, uuid);
        final File result = new File(dir, "instance");
        return new FileHandle(result);
    }


    /**
     * @return The handle that can be read/written for the current key-diff.
     */
    @Override
    public FileHandle keyDiffFile(String uuid) {
        final File dir = getKeysDirectory(uuid);
        final File result = new File(dir, "diff");
        return new FileHandle(result);
    }


    /**
     * @return The handle that can be read/written for the requested map tile.
     */
    @Override
    public FileHandle tileFileForActivity(int zoom, int x, int y, long activityId, long mapId) {
        File dir = getActivityDirectory(activityId);
        dir = ensureDirectory(new File(dir, "maptiles"));


        // For example zoom 12, x 2200, y 1300, mapId 7 gives "12-2200-1300-7" inside
        // <root>/activities/<activityId>/maptiles.
        return new FileHandle(new File(dir, String.format("%d-%d-%d-%d", zoom, x, y, mapId)));
    }

    /**
     * Delete a stored key.
     *
     *
     * Delete all data belonging to 'identifier' from the file-system.
     *
     * @param id The key's id.
     */
    @Override
    public void deleteKey(long id, String uuid) {
        final File dir = getKeyDirectory(id, uuid);
        // getKeyDirectory creates the folder first, so deleting an unknown key creates and then
        // removes an empty folder.
        rm_rf(dir);
    }


    // MARK: - Activities

    /**
     * @return The ids of the activities that have a directory on the file-system.
     */
    public List<Long>    identifiersOfSavedActivities() {
        final File dir = getActivitiesDirectory();
        final List<Long> result = subFolderNamesAsNumbers(dir);

        return result;
    }


    /**
     * @return The handle that can be used to load/save a model that belongs to
     * activity 'activityId'.
     *
     * @param name       Unique identifier of a model within an activity.
     * @param activityId The activity's id.
     */
    @Override
    public FileHandle objectFileForActivity(final String name, long activityId) {
        File dir = getActivityDirectory(activityId);
        dir = ensureDirectory(new File(dir, "models"));


        // name becomes the file name unchanged, so it has to be a single path segment.
        return new FileHandle(new File(dir, name));
    }


    /**
     * @return A handle for a file in the "data"-directory of a specific activity dir.
     */
    @Override
    public FileHandle dataFileForActivity(final String name, long activityId) {
        File dir = getActivityDirectory(activityId);
        dir = ensureDirectory(new File(dir, "data"));
        return new FileHandle(new File(dir, name));
    }


    /**
     * @return The handle that can be used to load/save binary data that belongs to
     * activity 'activityId'.
     *
     * @param identifier A unique identifier for the data.
     * @param activityId The activity's id.
     */
    @Override
    public FileHandle dataFileForActivity(final long identifier, long activityId) {
        // A numeric id and its decimal string share one namespace: id 42 and name "42" are the
        // same file.
        return dataFileForActivity(Long.toString(identifier), activityId);
    }


    /** Delete all files belonging to activity 'activityId'. */
    @Override
    public void deleteActivity(long activityId) {
        File dir = getActivityDirectory(activityId);
        rm_rf(dir);
    }


    // MARK: - Themes

    /** @return A handle for a data file of a theme, named after the given URL. */

    public FileHandle dataFileForTheme(final String name, long themeId) {

        File dir = getThemeDirectory(themeId);
        dir = ensureDirectory(new File(dir, "data"));
        // The URL is Base64 encoded, URL-safe and without line breaks, so characters such as '/'
        // and ':' cannot form path separators. For example "a/b" becomes "YS9i".
        return new FileHandle(new File(dir, idForUrl(name)));
    }


    /**
     * @return A list with all numerical ids of the saved themes.
     */
    public List<Long>       identifiersOfSavedThemes() {
        File dir = getThemesDirectory();
        List<Long> result = subFolderNamesAsNumbers(dir);
        return result;
    }


    /**
     * @returns A handle, that can be used to conveniently store and load a theme's content.
     *
     * @param themeId A maybe yet unknown theme's identifier.
     */
    @Override
    public FileHandle themeFile(final long themeId) {
        final File dir = getThemeDirectory(themeId);
        final File result = new File(dir, "theme");

        return new FileHandle(result);
    }


    /** Delete the theme with the specified id.  */

    public void deleteTheme(long themeId) {
        File dir = getThemeDirectory(themeId);
        rm_rf(dir);
    }


    // MARK: - Caching

    /** Delete all files stored in the cache directory. */

    public void clearCache() {
        final File dir = getImageCacheDirectory();
        rm_rf(dir);
    }


    /** @return A cache file, named after the server id and the file id. */
    @Override
    public FileHandle cacheFile(final long identifier, long sessionId) {
        final File dir = getImageCacheDirectory();
        // For example sessionId 3 and identifier 17 give "<root>/cache/3_17".
        final File result = new File(dir, Long.toString(sessionId) + "_" + Long.toString(identifier));

        return new FileHandle(result);
    }


    // MARK: - Getting directory locations

    /** Keys are stored in a directory specific to the given uuid,
     * or in a common directory if no uuid is given.
     */
    private File getKeysDirectory(String uuid) {
        // A null or empty uuid falls back to the shared "keys" folder.
        if (uuid != null && uuid.length() > 0) {
            return ensureDirectory(new File(mRootPath, "keysByUuid/" + uuid));
        } else {
            return ensureDirectory(new File(mRootPath, "keys"));
        }

    }


    private File getActivitiesDirectory() {
        return ensureDirectory(new File(mRootPath, "activities"));
    }


    private File getThemesDirectory() {
        return ensureDirectory(new File(mRootPath, "themes"));
    }


    private File getMasterDataDirectory() {
        return ensureDirectory(new File(mRootPath, "master"));
    }


    private File getImageCacheDirectory() {
        return ensureDirectory(new File(mRootPath, "cache"));
    }


    // MARK: - Getting concrete directory locations.


    private File getKeyDirectory(final Long identifier, String uuid) {
        final File keysDir = getKeysDirectory(uuid);
        return ensureDirectory(new File(keysDir, identifier.toString()));
    }


    /**
     * @return The location in the file-system where a specific activity
     * stores its data.
     * The path should exist on the file-system.
     *
     * @param activityId The (server's) activity id.
     */
    private File getActivityDirectory(long activityId) {
        return ensureDirectory(new File(getActivitiesDirectory(), Long.toString(activityId)));
    }


    /**
     * @return The location in the file-system where a specific theme stores its data.
     * The path should exist on the file-system.
     *
     * @param themeId The theme id.
     */
    private File getThemeDirectory(long themeId) {
        return ensureDirectory(new File(getThemesDirectory(), Long.toString(themeId)));
    }


    // MARK: - File handling

    /** Remove 'root' and all files found under it. Returns true on success. */
    public static boolean rm_rf(File root) {
        // root.list() is null when root is missing or not a directory. A missing path counts as
        // removed, and a plain file is deleted directly.
        boolean success = false;
        boolean failure = false;
        final String[] fList = root.list();
        if (fList == null) {
            return !root.exists() || root.delete();
        }
        for (String s : fList) {
            File file = new File(root, s);
            if (file.isDirectory()) {
                if (!rm_rf(file)) {
                    failure = true;
                }
            } else {
                if (!file.delete()) {
                    failure = true;
                }
            }
        }

        // Children are all tried even after a failure. root itself is deleted only if every child
        // went, otherwise false is returned and root stays.
        if (!failure && root.delete()) {
            success = true;
        }

        return success;
    }

    /**
     * Only subfolder-names are regarded.
     * Everything else is ignored.
     */
    private static List<Long> subFolderNamesAsNumbers(File dir) {
        // listFiles gives no order, so the ids come back unsorted. A null listing yields an empty
        // list.
        File[] files = dir.listFiles();
        List<Long> result = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().startsWith(".") && file.isDirectory()) {
                    try {
                        // Names such as "007" parse to 7 and "-5" to -5. Non-numeric names are
                        // logged and skipped.
                        Long val = Long.parseLong(file.getName());
                        result.add(val);
                    } catch (NumberFormatException e) {
                        Log.d("GoTeam", "file name " + file.getName() + " cannot be converted to Long");
                    }
                }
            }
        }
        return result;
    }


    static String idForUrl(final String url) {
        return Base64.encodeToString(url.getBytes(Charsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

}
