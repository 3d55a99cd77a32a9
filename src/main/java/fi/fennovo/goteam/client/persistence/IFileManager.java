package fi.fennovo.goteam.client.persistence;

import java.util.List;

/**
 * A manager for storing and retrieving unprocessed files.
 *
 * These files will contain keys, images, etc.
 * The content of these files will frequently be used by several models or used only transiently.
 *
 * Such files are meant to read and used quickly in order to get the data into models.
 */
public interface IFileManager {
    // MARK: - Storing server/provider-specific data.

    /**
     The identifiers of all saved keys.
     
     @return Some numerical ids.
     */
    List<Long>  identifiersOfSavedKeys(String uuid);


    /**
     Provide a handle for a key to be stored or retrieved.

     @param identifier An arbitrary id.
     
     @return A handle to a key file.
     */
    FileHandle          keyInstanceFile(long identifier, String uuid);


    /**
     Get a handle for loading and saving the current key-diff.

     @return A handle to a key file.
     */
    FileHandle          keyDiffFile(String uuid);


    /**
     Delete the stored key and its data.

     @param identifier The key's identifier.
     */
    void        deleteKey(long identifier, String uuid);


    // MARK: - Activities

    /**
     @return The ids of the saved activities.
     */
    List<Long>      identifiersOfSavedActivities();

    /**
     A handle that can be used to load/save an activity's model.

     @param identifier Unique identifier of a model within an activity.
     @param activityId The activity's id.

     @return A handle, from which the file's content can be loaded.

     @note The contents of the given file do not have to exist.
     */
    FileHandle             objectFileForActivity(String identifier, long activityId);

    /**
     The handle that can be used to load/save binary data that belongs to
     activity 'activityId'.

     @param identifier Unique identifier for each binary data element.
     @param activityId The activity's id.
     
     @return A handle, from which the file's content can be loaded.
     
     @note The contents of the file do not have to exist.
     */
    FileHandle          dataFileForActivity(String identifier, long activityId);
    /**
     * Numeric variant. FileManager maps it to the String variant with the decimal form of
     * identifier, so both overloads address the same file for equal values.
     */
    FileHandle          dataFileForActivity(long identifier, long activityId);

    /**
     The handle that can be used to load/save a map tile.
     */
    FileHandle         tileFileForActivity(int zoom, int x, int y, long activityId, long mapId);

    /**
     Delete a given activity and its data.

     @param activityId The activity's id.
     */
    void        deleteActivity(long activityId);


    // MARK: - Themes

    /**
     @return The ids of the saved themes.
     */
    List<Long>      identifiersOfSavedThemes();


    /**
     Create a handle, that can be used to conveniently store and load a theme's content.

     The content of the given file do not have to exist.

     @param themeId The server-theme's id.
     @return        A handle for saving and reading data, once the content has been fetched from a server.
     */
    FileHandle          themeFile(long themeId);


    /**
     Create a handle, that can be used to manually store and retrieve theme content.

     @note This method doesn't store anything to persistent storage.

     @param identifier Some arbitrary name.
     @param themeId    The theme id that points to the theme.

     @return A handle for the specified file.
     */
    FileHandle          dataFileForTheme(String identifier, long themeId);

    /**
     Delete the given data-theme in its entirety.

     @param themeId The theme's id.
     */
    void        deleteTheme(long themeId);



    // MARK: - Caching
    /**
     Delete all files stored in the cache directory.
     */
    void        clearCache();
    /**
     * One cache file per identifier and second id. FileManager names it "<ServerId>_<identifier>",
     * so 3 and 17 give "3_17". The interface defines no removal of a single cache file, only
     * clearCache for all of them.
     */
    FileHandle          cacheFile(long identifier,long ServerId);

    // MARK: - Master data.
    /**
     Returns a handle, that can point to a file storing master data.

     @return A handle for the specified file.
     */
    FileHandle     masterInfoFile();

}
