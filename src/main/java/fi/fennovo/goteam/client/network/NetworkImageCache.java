/*
 * Serves activity-server files from a disk cache. Misses are downloaded through one
 * ActivityNetworkEngine per server id, and requests already in flight are shared. A request first
 * checks the cache file. If that is absent, it reuses the promise already running for the same
 * server and image id, or it starts a download that writes into the cache file and then loads the
 * file's bytes. getImageForActivityServer chains decoding onto that data promise. The constructor
 * asks the file manager to clear its cache.
 */
package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IFileManager;
import fi.fennovo.goteam.client.utilities.ImageDecoder;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.brivevo.androidutilslib.context.WorkContext;

import java.util.HashMap;
import java.util.Map;

public class NetworkImageCache implements INetworkImageCache {
	private final Map<Long, ActivityNetworkEngine> backends;
	/**
	 * Keyed by server id and then by image id. Holds the promise of each running download so that
	 * duplicate requests share it.
	 */
	private final Map<Long, Map<Long, Promise>> runningRequestPromises;
	private final IFileManager fileManager;
	private final WorkContext workContext;

	public NetworkImageCache(IFileManager fileManager, WorkContext workContext) {
		backends = new HashMap<>();
		runningRequestPromises = new HashMap<>();
		this.fileManager = fileManager;
		this.workContext = workContext;
		fileManager.clearCache();
	}

	@Override
	public Promise getDataForActivityServer(final Long imageId, ActivityServer server) {
		FileHandle cacheFile = fileManager.cacheFile(imageId, server.getId());

		if (cacheFile.exists()) {
			// Data is already in cache
			return Promise.resolve(cacheFile.loadBinary().getData());
		}

		Map<Long, Promise> runningPromises;
		Promise runningPromise = null;

		runningPromises = runningRequestPromises.get(server.getId());
		if (runningPromises != null) {
			runningPromise = runningPromises.get(imageId);
		}

		if (runningPromise == null) {
			if (runningPromises == null) {
				runningPromises = new HashMap<>();
				runningRequestPromises.put(server.getId(), runningPromises);
			}
			// Engines are created lazily, one per server id, and the server URL is set before
			// first use.
			ActivityNetworkEngine backend = backends.get(server.getId());
			if (backend == null) {
				backend = new ActivityNetworkEngine(workContext);
				backend.setUrl(server.getUrl());
				backends.put(server.getId(), backend);
			}

			Promise.Deferred deferred = Promise.defer();

			// No progress callback is passed. The downloaded FileHandle, or the error, settles the
			// deferred.
			backend.getDataWithId(imageId, cacheFile, NetworkCallback.forDeferred(deferred), null);

			// Both the success and the error handler drop the entry. Success maps the file to its
			// bytes, and failure passes the rejection on, so a later request starts a new
			// download.
			final Map<Long, Promise> running = runningPromises;
			runningPromises.put(imageId, deferred.promise.then(new Promise.Callback<FileHandle>() {
				@Override
				public Object run(FileHandle file) {
					running.remove(imageId);
					return file.loadBinary().getData();
				}
			}).error(new Promise.Callback() {
				@Override
				public Object run(Object error) {
					running.remove(imageId);
					return Promise.reject(error);
				}
			}));
			runningPromise = runningPromises.get(imageId);
		}

		return runningPromise;
	}

	@Override
	public Promise getImageForActivityServer(Long imageId, ActivityServer server) {
		Promise dataPromise = getDataForActivityServer(imageId, server);
		return dataPromise.then(new Promise.Callback<byte[]>() {
			@Override
			public Object run(byte[] data) {
				return ImageDecoder.decodeImageAsync(data);
			}
		});
	}

	@Override
	public byte[] getCachedDataForActivityServer(Long imageId, ActivityServer server) {
		FileHandle cacheFile = fileManager.cacheFile(imageId, server.getId());
		if (cacheFile.exists()) {
			return cacheFile.loadBinary().getData();
		} else {
			return null;
		}
	}
}
