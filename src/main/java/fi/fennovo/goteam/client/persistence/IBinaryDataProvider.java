package fi.fennovo.goteam.client.persistence;

import android.graphics.Bitmap;

import fi.fennovo.goteam.client.models.runtime.BinData;

/** Interface of classes that provide binary data. */
public interface IBinaryDataProvider {
    /** @return A byte-array-wrapper for the specified name, or <b>null</b>, if no such file exists. */
    BinData getData(String name);

    /** @return Some bitmap corresponding to the specified name, or <b>null</b>, if no such file exists. */
    Bitmap getImage(String name);

    /** @param imageId ID of the image
     * @return Some bitmap corresponding to the specified id, or <b>null</b>, if no such file exists.
     */
    Bitmap getImage(long imageId);
    /**
     * @return Some openable path or URL, that refers to an audio file.
     */
    String getAudioPath(long audioId);

    /**
     * @return A handle that is pointing to the content of a map tile.
     *         The file behind the handle may not exist yet.
     */
    FileHandle getMapTile(int zoom, int x, int y, long identifier);

    /**
     * Save an image into the storage medium.
     *
     * @param image The image to store. Must not be null.
     * @param name  The name, once the data has been saved.
     *
     * @return      The path/URL where the data has been stored, <b>if</b> it was stored.
     *              A value of null indicates, that no data has been stored.
     */
    String saveImage(final Bitmap image, final String name);
}
