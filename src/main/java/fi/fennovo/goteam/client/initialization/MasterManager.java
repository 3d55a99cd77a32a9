/*
 * Fetches master info from the cloud backend and on success keeps it in memory and writes it to
 * the master-info file. On failure it falls back to the cached copy. Calls made while a fetch is
 * in flight get the same promise. getCachedMasterInfo checks memory first, then the file, and
 * marks whatever it returns as coming from the cache.
 */
package fi.fennovo.goteam.client.initialization;

import fi.fennovo.goteam.client.Config;
import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.network.CloudBackend;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.utilities.Promise;

public class MasterManager implements IMasterManager {

    private final IFileManager fileManager;
    private final CloudBackend cloudBackend;

    /**
     * Non-null only while a fetch is in flight; both callbacks clear it so the next call starts a
     * new fetch.
     */
    private Promise runningRequest;
    private MasterInfo cachedMasterInfo;

    public MasterManager(CloudBackend cloudBackend, IFileManager fileManager) {
        this.cloudBackend = cloudBackend;
        this.fileManager = fileManager;
    }

    @Override
    public Promise getMasterInfo() {
        if(runningRequest != null) {
            return runningRequest;
        }
        runningRequest = cloudBackend.getObject(MasterInfo.class, Config.MASTER_INFO_FILE)
                .then(new Promise.Callback<MasterInfo>() {
                    @Override
                    public Object run(MasterInfo parameter) {
                        runningRequest = null;
                        cachedMasterInfo = parameter;
                        fileManager.masterInfoFile().saveModel(parameter);
                        return parameter;
                    }
                })
                .error(new Promise.Callback<Object>() {
                    @Override
                    public Object run(Object parameter) {
                        runningRequest = null;
                        MasterInfo defaultInfo = getCachedMasterInfo();
                        // Returning the cached info turns a failed fetch into success; the promise
                        // is rejected only when no cache exists in memory or on disk.
                        return defaultInfo == null ? Promise.reject(parameter) : defaultInfo;
                    }
                });
        return runningRequest;
    }

    @Override
    public MasterInfo getCachedMasterInfo() {
        if(cachedMasterInfo != null) {
            // This marks the same instance the last successful fetch returned, so that object also
            // reports as cached from now on.
            cachedMasterInfo.setIsFromCache(true);
            return cachedMasterInfo;
        }
        FileHandle handle = fileManager.masterInfoFile();
        // If there is no cache in memory and no file on disk, the result is null.
        if(handle.exists()) {
            cachedMasterInfo = handle.loadModelOfClass(MasterInfo.class);
            cachedMasterInfo.setIsFromCache(true);
            return cachedMasterInfo;
        }
        return null;
    }
}
