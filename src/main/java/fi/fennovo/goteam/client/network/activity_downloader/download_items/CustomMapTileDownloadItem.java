/*
 * Downloads one tile of a custom map, addressed by zoom, x and y, into a tile file keyed by
 * activity and map. Its own setters return nothing, so they cannot be chained. setCustomMap must
 * be called before startDownload or equals, because both dereference mCustomMap.
 */
package fi.fennovo.goteam.client.network.activity_downloader.download_items;

import fi.fennovo.goteam.client.models.backend.CustomMap;
import fi.fennovo.goteam.client.persistence.FileHandle;

public class CustomMapTileDownloadItem extends ActivityDownloadItem<FileHandle> {

    private CustomMap mCustomMap = null;
    private int mX = 0;
    private int mY = 0;
    private int mZoom = 0;

    public void setCustomMap(CustomMap customMap) {
        mCustomMap = customMap;
    }

    public void setX (int x) {
        mX = x;
    }

    public void setY (int y) {
        mY = y;
    }

    public void setZoom(int zoom) {
        mZoom = zoom;
    }

    @Override
    public void startDownload() {
        // The same zoom, x, y and map identifier pick both the local file and the server tile, so
        // the stored file matches what was fetched.
        FileHandle file = mFileManager.tileFileForActivity(mZoom, mX, mY, mActivity.getId(), mCustomMap.getIdentifier());
        mNetEngine.getTileForCustomMap(
                mCustomMap.getIdentifier(),
                mZoom,
                mX,
                mY,
                file,
                mCompletionBlock,
                mProgressBlock);
    }

    @Override
    public boolean equals (Object object) {
        boolean isEqual = true;
        if (object == this) {
            // If it is same object of course it is equal
        } else if (!(object instanceof CustomMapTileDownloadItem)) {
            // If it is different type then it is not equal
            isEqual = false;
        } else {
            // We have two CustomMapTileDownloadItems, we check if the position parameters match
            CustomMapTileDownloadItem item = (CustomMapTileDownloadItem)object;
            // Only tile position and map decide equality, so items for different activities or
            // with different callbacks still compare equal.
            isEqual = mX == item.mX && mY == item.mY && mZoom == item.mZoom;
            isEqual = isEqual && mCustomMap.getIdentifier() == item.mCustomMap.getIdentifier();
        }
        return isEqual;
    }
}
