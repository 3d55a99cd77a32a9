/*
 * Downloads one activity and everything it depends on from its server into local storage,
 * reporting progress and a single final result. downloadActivity resets the shared state and
 * starts a chain of continuations: the activity object, then its custom maps, then the keys it
 * references, then a queue of multimedia file and map tile items fetched one at a time. Each
 * network reply first checks mIsFinished, so replies that arrive after an error, success or
 * cancelDownload are ignored. The download callback receives either the activity or null with an
 * error set, and both callbacks are dropped afterwards.
 */
package fi.fennovo.goteam.client.network.activity_downloader;

import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.CustomMap;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;
import fi.fennovo.goteam.client.models.backend.activity.DataChunk;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;
import fi.fennovo.goteam.client.models.backend.task_element_data.MultimediaTaskElementData;
import fi.fennovo.goteam.client.models.backend.task_element_data.TaskElementData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.network.KeyBackend;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.NetworkError;
import fi.fennovo.goteam.client.network.activity_downloader.download_items.ActivityDownloadItem;
import fi.fennovo.goteam.client.network.activity_downloader.download_items.ActivityMultimediaFileDownloadItem;
import fi.fennovo.goteam.client.network.activity_downloader.download_items.CustomMapTileDownloadItem;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.CollectionUtils;
import fi.brivevo.androidutilslib.context.WorkContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible on downloading
 * all necessary activity data from the web
 * server to the local storage.
 */
public class ActivityDownloader {

    /**
     * Handed to every ActivityNetworkEngine created in downloadActivity.
     */
    private final WorkContext mWorkContext;

    /**
     * Set when the activity object arrives; the later steps read ids from its template and attach
     * custom maps and keys to it.
     */
    private Activity mActivity;
    private ActivityDescriptor mActivityDescriptor;

    /**
     * Nulled as soon as a run ends, so the result is delivered at most once per run.
     */
    private NetworkCallback<Activity> mDownloadCallback;
    /**
     * Called with (overall percent of items finished, percent of the current item).
     */
    private CallbackBlock.P2<Integer, Integer> mProgressCallback;

    private ActivityNetworkEngine mNetEngine;
    private KeyBackend mKeyBackend;
    private IFileManager mFileManager;

    /**
     * Pending items; the last element is the one being downloaded, and it is removed when it
     * completes.
     */
    private List<ActivityDownloadItem> mDownloadItems;
    /**
     * Only used to count finished items for the overall progress ratio.
     */
    private List<ActivityDownloadItem> mFinishedDownloadItems;

    /**
     * Guard checked by every asynchronous reply; once true, no further step runs and no callback
     * is invoked.
     */
    private boolean mIsFinished = false;

    public ActivityDownloader(WorkContext workContext) {
        mWorkContext = workContext;
    }

    /**
     * This method starts a new downloading procedure
     * @param activityDescriptor Representation of the activity for download
     */
    public void downloadActivity(ActivityDescriptor activityDescriptor, KeyBackend keyBackend, IFileManager fileManager,
                                 CallbackBlock.P2<Integer, Integer> progressCallback, NetworkCallback<Activity> callback) {
        // Clears the previous run's state so the same downloader can be started again.
        mIsFinished = false;
        mActivity = null;
        mDownloadItems = new ArrayList<>();
        mFinishedDownloadItems = new ArrayList<>();

        mActivityDescriptor = activityDescriptor;
        mDownloadCallback = callback;
        mProgressCallback = progressCallback;
        // A fresh engine per run, pointed at the descriptor's server; cancelDownload cancels this
        // engine's operations.
        mNetEngine = new ActivityNetworkEngine(mWorkContext);
        mNetEngine.setUrl(activityDescriptor.getServer().getUrl());
        mKeyBackend = keyBackend;
        mFileManager = fileManager;

        startDownload();
    }

    /**
     * Actual downloading procedure is here
     */
    private void startDownload() {
        // The order is required: the map and key steps read ids from mActivity, which exists only
        // after the first step, and item creation needs both the loaded maps and the assigned
        // keys.
        downloadActivityObject(new CallbackBlock.P0() {
            @Override
            public void call() {
                downloadCustomMapObject(new CallbackBlock.P0() {
                    @Override
                    public void call() {
                        downloadKeys(new CallbackBlock.P0() {
                            @Override
                            public void call() {
                                createDownloadItems();
                                startDownloadingItems();
                            }
                        });
                    }
                });
            }
        });
    }

    private void downloadActivityObject(final CallbackBlock.P0 continueBlock) {
        mNetEngine.getActivityWithId(mActivityDescriptor.getId(), new NetworkCallback<Activity>() {
            @Override
            public void call(Activity activity) {
                // Replies arriving after cancel or an earlier error are dropped here; an error
                // reported by the callback itself ends the whole run.
                if (!mIsFinished) {
                    if (hasError()) {
                        endDownloadWithError(getError());
                    } else {
                        mActivity = activity;
                        continueBlock.call();
                    }
                }
            }
        });
    }

    private void downloadCustomMapObject(final CallbackBlock.P0 continueBlock) {
        // With no custom map ids no request callback would ever fire, so the chain must be
        // continued directly.
        if (mActivity.getTemplate().getCustomMaps() != null && mActivity.getTemplate().getCustomMaps().size() >= 1) {
            for (Long customMapId : mActivity.getTemplate().getCustomMaps()) {
                // All maps are requested at once, and their replies may arrive in any order.
                mNetEngine.getCustomMapWithId(customMapId, new NetworkCallback<CustomMap>() {
                    @Override
                    public void call(CustomMap customMap) {
                        if (!mIsFinished) {
                            if (hasError()) {
                                endDownloadWithError(getError());
                            } else {
                                mActivity.getTemplate().addCustomMap(customMap);
                                // Continues once the loaded map list has caught up with the id
                                // list; with 2 ids, the first reply gives 2 <= 1 and waits, and
                                // the second gives 2 <= 2 and continues.
                                if (mActivity.getTemplate().getCustomMaps().size() <= mActivity.getTemplate().getCustomMapsList().size()) {
                                    continueBlock.call();
                                }
                            }
                        }
                    }
                });
            }
        } else {
            continueBlock.call();
        }
    }



    private void downloadKeys(final CallbackBlock.P0 continueBlock) {

        // We need all key identifiers from different sub objects
        Set<Long> keyIds = new HashSet<>();
        // The set removes duplicates, so a key referenced by several holders (the template,
        // checkpoints, connections, grants or clans) is requested only once.
        keyIds.addAll(mActivity.getTemplate().getRequiredKeyIds());
        for (KeyGrant grant : mActivity.getTemplate().getKeyGrants()) {
            keyIds.addAll(grant.keyIds());
        }
        for (Checkpoint checkpoint : mActivity.getTemplate().getCheckPoints()) {
            keyIds.addAll(checkpoint.getRequiredKeyIds());
            for (KeyGrant grant : checkpoint.getKeyGrants()) {
                keyIds.addAll(grant.keyIds());
            }
            for (Connection connection : checkpoint.getStartingConnections()) {
                keyIds.addAll(connection.getRequiredKeyIds());
            }
            for (Connection connection : checkpoint.getEndingConnections()) {
                keyIds.addAll(connection.getRequiredKeyIds());
            }
        }
        for (Clan clan : mActivity.getTemplate().getClans()) {
            keyIds.addAll(clan.getClanJoinKeys().keyIds());
        }

        // Avoid downloading when there is no
        // need for keys
        if (keyIds.size() == 0) {
            continueBlock.call();
            return;
        }

        // Start actual download
        mKeyBackend.getKeysWithIdentifiers(new ArrayList<>(keyIds), new NetworkCallback<List<Key>>() {
            @Override
            public void call(List<Key> keys) {
                // As in the other steps, a reply after the run ended does nothing, and a failed
                // request ends the run with its error.
                if (!mIsFinished) {
                    if (hasError()) {
                        endDownloadWithError(getError());
                    } else {

                        // Start by creating a hash map of keys
                        Map<Long, Key> keyMap = new HashMap<>();
                        // Indexed by id for the lookups below; if the reply held two keys with the
                        // same id, the later one would win.
                        for (Key key : keys){
                            keyMap.put(key.getId(), key);
                        }

                        // Add keys to different sub objects
                        mActivity.getTemplate().setRequiredKeys(
                                CollectionUtils.mapForKeys(keyMap, mActivity.getTemplate().getRequiredKeyIds()));
                        // Each holder receives the keys looked up from its own id list, using the
                        // one shared map built above.
                        for (Connection connection : mActivity.getTemplate().getStartingConnections()){
                            connection.setRequiredKeys(
                                    CollectionUtils.mapForKeys(keyMap, connection.getRequiredKeyIds()));
                        }
                        for (KeyGrant grant : mActivity.getTemplate().getKeyGrants()){
                            grant.setKeys(CollectionUtils.valuesForKeys(keyMap, grant.keyIds()));
                        }
                        for (Checkpoint checkpoint : mActivity.getTemplate().getCheckPoints()){
                            checkpoint.setRequiredKeys(CollectionUtils.mapForKeys(keyMap, checkpoint.getRequiredKeyIds()));
                            for (KeyGrant grant : checkpoint.getKeyGrants()) {
                                grant.setKeys(CollectionUtils.valuesForKeys(keyMap, grant.keyIds()));
                            }
                            for (Connection connection : checkpoint.getStartingConnections()){
                                connection.setRequiredKeys(CollectionUtils.mapForKeys(keyMap, connection.getRequiredKeyIds()));
                            }
                            for (Connection connection : checkpoint.getEndingConnections()){
                                connection.setRequiredKeys(CollectionUtils.mapForKeys(keyMap, connection.getRequiredKeyIds()));
                            }
                        }
                        for (Clan clan : mActivity.getTemplate().getClans()) {
                            clan.getClanJoinKeys().setKeys(CollectionUtils.valuesForKeys(keyMap, clan.getClanJoinKeys().keyIds()));
                        }

                        // Runs only after every holder has been updated, so the download items see
                        // the completed template.
                        continueBlock.call();
                    }
                }
            }
        });
    }

    /**
     * Creates ActivityDownloadItem subclasses
     * so they can be later executed in download
     * procedure.
     */
    private void createDownloadItems() {
        // Multimedia items are queued before tiles, and since downloadNextItem takes items from
        // the end of the list, the tiles are fetched first.
        createMultimediaFileDownloadItems();
        createCustomMapTileDownloadItems();
    }

    private void createMultimediaFileDownloadItems() {
        // Null pictures are skipped inside addMultimediaItem, so optional pictures and icons need
        // no checks here.
        addMultimediaItem(mActivity.getTemplate().getDescriptionPicture());

        for (Checkpoint cp : mActivity.getTemplate().getCheckPoints()) {
            addMultimediaItem(cp.getDescriptionPicture());
            addMultimediaItem(cp.getIcon());
            addMultimediaItem(cp.getHintPicture());
            if (cp.getTask() != null) {
                createMultimediaFileDownloadItemsForTask(cp.getTask());
            }
        }

        // On-demand tasks are not attached to a checkpoint, so their elements are scanned
        // separately.
        for (Task task : mActivity.getTemplate().getOnDemandTasks()) {
            createMultimediaFileDownloadItemsForTask(task);
        }
    }

    private void addMultimediaItem(DataChunk chunk) {
        if (chunk != null) {
            // Drops any raw data on the chunk before queueing a download by the chunk's id.
            chunk.setRawData(null);
            mDownloadItems.add(createMultimediaFileDownloadItem(chunk.getId()));
        }
    }

    private void createMultimediaFileDownloadItemsForTask(Task task) {
        for (TaskElement element : task.getElements()) {
            TaskElementData data = element.dataObject();
            TaskElementData correctAnswerData = element.correctAnswerObject();

            // Element data is queued only when it is multimedia that does not refer to a URL; URL
            // entries are not downloaded.
            if (data != null && data instanceof MultimediaTaskElementData) {
                MultimediaTaskElementData multimedia = (MultimediaTaskElementData)data;
                if (!multimedia.isUrl()) {
                    addMultimediaItem(element.getData());
                }
            }
            // The correct answer is queued whenever it is multimedia, with no URL check.
            if (correctAnswerData != null && correctAnswerData instanceof MultimediaTaskElementData) {
                addMultimediaItem(element.getCorrectAnswer());
            }
        }
    }

    private void createCustomMapTileDownloadItems() {
        for (CustomMap customMap : mActivity.getTemplate().getCustomMapsList()) {
            // Both tile ranges are inclusive, so a map spanning tiles 4..7 in x and 2..3 in y
            // yields 4 × 2 = 8 candidate tiles before duplicates are removed.
            for (int tileX = customMap.getMinTileX(); tileX <= customMap.getMaxTileX(); tileX++) {
                for (int tileY = customMap.getMinTileY(); tileY <= customMap.getMaxTileY(); tileY++) {
                    CustomMapTileDownloadItem item = createCustomMapTileDownload(customMap, tileX, tileY);
                    // Neighbouring tiles can map to the same item after halving in
                    // createCustomMapTileDownload, so an item equal to one already queued is
                    // skipped.
                    if (!mDownloadItems.contains(item)) {
                        mDownloadItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * Begins the download procedure of all
     * ActivityDownloadItems.
     */
    private void startDownloadingItems() {
        downloadNextItem();
    }

    private void downloadNextItem() {
        // An empty queue, whether from the start or after the last item, ends the run
        // successfully.
        if (mDownloadItems.isEmpty()) {
            endDownloadWithSuccess();
        } else {
            // Only one item runs at a time; the next starts only from itemDownloadCompleted.
            mDownloadItems.get(mDownloadItems.size() - 1).startDownload();
        }
    }

    /**
     * Receives the item and the error its completion callback reported; any error aborts the
     * remaining queue.
     */
    private void itemDownloadCompleted(ActivityDownloadItem item, NetworkError error) {
        if (!mIsFinished) {
            if (error != null) {
                endDownloadWithError(error);
            } else {
                // The item is counted as finished before the progress report, so that report
                // already includes it at 100 percent.
                mFinishedDownloadItems.add(item);
                mDownloadItems.remove(item);
                itemDownloadProgress(100);
                downloadNextItem();
            }
        }
    }

    private void itemDownloadProgress(Integer progress) {
        if (!mIsFinished) {
            // The total is the finished count plus the pending count, so it stays fixed as items
            // move from one list to the other.
            int totalItemCount = mFinishedDownloadItems.size() + mDownloadItems.size();
            int totalProgress;
            if (totalItemCount == 0) {
                totalProgress = 0;
            } else {
                // For example, 3 finished and 5 pending gives 100 × 3 / 8 = 37.5, which rounds to
                // 38.
                totalProgress = Math.round(100.0f * (float) mFinishedDownloadItems.size() / (float) totalItemCount);
            }
            mProgressCallback.call(totalProgress, progress);
        }
    }

    public void cancelDownload() {

        // Only the first call takes effect, and a run that already ended is not cancelled again.
        if (!mIsFinished) {

            // Set first so that replies arriving during or after cancellation are ignored.
            mIsFinished = true;

            mDownloadCallback = null;
            mProgressCallback = null;

            mNetEngine.cancelAllRunningOperations();
            // Removes whatever this run has already stored for the activity's id.
            mFileManager.deleteActivity(mActivityDescriptor.getId());
        }

    }

    private void endDownloadWithError(NetworkError error) {
        if (!mIsFinished) {
            mIsFinished = true;
            // The error is set on the callback before it is called with null, so the receiver sees
            // the error together with the empty result.
            mDownloadCallback.setError(error);
            mDownloadCallback.call(null);
            mDownloadCallback = null;
            mProgressCallback = null;
        }
    }

    private void endDownloadWithSuccess() {
        if (!mIsFinished) {
            mIsFinished = true;
            // Clears any error left on the callback, so a success is reported without one.
            mDownloadCallback.setError(null);
            mDownloadCallback.call(mActivity);
            mDownloadCallback = null;
            mProgressCallback = null;
        }
    }

    private ActivityMultimediaFileDownloadItem createMultimediaFileDownloadItem(long id) {
        final ActivityMultimediaFileDownloadItem item = new ActivityMultimediaFileDownloadItem();
        item.setIdentifier(id);
        // The cast holds because setupActivityDownloadItem returns the same object it was given.
        return (ActivityMultimediaFileDownloadItem) setupActivityDownloadItem(item);
    }

    private CustomMapTileDownloadItem createCustomMapTileDownload(final CustomMap customMap, final int tileX, final int tileY) {
        final CustomMapTileDownloadItem item = new CustomMapTileDownloadItem();

        // The multiplier is 0.5 and the zoom is one below the map's native zoom, so each requested
        // tile covers a 2×2 block of native tiles; for example, tiles x 4 and 5 both give x 2, and
        // a native zoom of 16 gives 15.
        double mapOffsetMultiplier = Math.pow(2, -1.0);
        int zoom = Math.round(customMap.getNativeZoomLevel() + (float)-1);
        int x = (int)Math.floor(tileX*mapOffsetMultiplier);
        int y = (int)Math.floor(tileY*mapOffsetMultiplier);

        item.setCustomMap(customMap);
        item.setX(x);
        item.setY(y);
        item.setZoom(zoom);
        return (CustomMapTileDownloadItem) setupActivityDownloadItem(item);
    }

    /**
     * Gives each item the shared activity, network engine and file manager, and routes its
     * completion and progress back into this downloader.
     */
    private <T> ActivityDownloadItem<T> setupActivityDownloadItem(final ActivityDownloadItem<T> item) {
        item.setActivity(mActivity);
        item.setNetEngine(mNetEngine);
        item.setFileManager(mFileManager);
        // The completion block passes along its own error state, which itemDownloadCompleted uses
        // to choose between aborting the run and moving on to the next item.
        item.setCompletionBlock(new NetworkCallback<T>() {
            @Override
            public void call(T arg) {
                itemDownloadCompleted(item, getError());
            }
        });
        item.setProgressBlock(new CallbackBlock<Integer>() {
            @Override
            public void call(final Integer progress) {
                itemDownloadProgress(progress);
            }
        });
        return item;
    }

}
