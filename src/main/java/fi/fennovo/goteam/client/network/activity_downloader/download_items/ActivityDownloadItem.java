/*
 * Describes one queued download of activity content: callers configure it through setters that
 * each return the same instance, so calls can be chained, and then call startDownload. Subclasses
 * implement startDownload by reading these fields and handing the request to the network engine.
 * Results arrive through mCompletionBlock, typed by T, and progress arrives as integers through
 * mProgressBlock.
 */
package fi.fennovo.goteam.client.network.activity_downloader.download_items;

import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

public abstract class ActivityDownloadItem<T> {

    protected IFileManager mFileManager;
    protected Activity mActivity;
    protected ActivityNetworkEngine mNetEngine;
    protected NetworkCallback<T> mCompletionBlock;
    protected CallbackBlock<Integer> mProgressBlock;

    public ActivityDownloadItem<T> setFileManager (IFileManager fileManager) {
        mFileManager = fileManager;
        return this;
    }

    public ActivityDownloadItem<T> setActivity (Activity activity) {
        mActivity = activity;
        return this;
    }

    public ActivityDownloadItem<T> setNetEngine (ActivityNetworkEngine netEngine) {
        mNetEngine = netEngine;
        return this;
    }

    public ActivityDownloadItem<T> setCompletionBlock (NetworkCallback<T> callback) {
        mCompletionBlock = callback;
        return this;
    }

    public ActivityDownloadItem<T> setProgressBlock (CallbackBlock<Integer> callback) {
        mProgressBlock = callback;
        return this;
    }

    /**
     * Subclasses dereference the file manager, activity and engine here, so those setters must run
     * first.
     */
    public abstract void startDownload ();
}
