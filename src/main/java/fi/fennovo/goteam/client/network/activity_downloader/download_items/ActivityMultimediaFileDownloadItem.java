/*
 * Downloads one data chunk, chosen by mIdentifier, into the file the file manager assigns to that
 * chunk within the current activity, and passes the inherited callbacks straight to the engine.
 */
package fi.fennovo.goteam.client.network.activity_downloader.download_items;

import fi.fennovo.goteam.client.persistence.FileHandle;

public class ActivityMultimediaFileDownloadItem extends ActivityDownloadItem<FileHandle> {

    private long mIdentifier;

    /**
     * Returns the subclass type while the inherited setters return the base type, so in a chain
     * this call must come before them.
     */
    public ActivityMultimediaFileDownloadItem setIdentifier (long identifier) {
        mIdentifier = identifier;
        return this;
    }

    @Override
    public void startDownload() {
        FileHandle file = mFileManager.dataFileForActivity(mIdentifier, mActivity.getId());
        mNetEngine.getDataWithId(mIdentifier, file, mCompletionBlock, mProgressBlock);
    }
}
