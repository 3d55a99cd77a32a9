/*
 * Fetches a service-provider list and base64-encoded binary data chunks through the shared
 * operation queue, and every request gets Basic auth from the parent's hook. The data path runs
 * getThemeImage to the file variant of getDataWithId, then to the BinData variant, then to
 * getStringDataWithId, which enqueues the GET. The text reply is cut after any data-URI prefix and
 * decoded into BinData. That BinData is then written into the caller's FileHandle before the
 * caller is called with that handle.
 */
package fi.fennovo.goteam.client.network.engines;

import android.util.Base64;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.master.ServiceProvider_DEPRECATED;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.network.DEPRECATED_ThemeDownloader;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

import java.util.List;

public class DEPRECATED_MasterNetworkEngine extends LoginNetworkEngine implements DEPRECATED_ThemeDownloader {

	public DEPRECATED_MasterNetworkEngine(WorkContext workContext) {
		super(workContext);
	}

	/**
	 * Posts the location and reads the "servers" array of the JSON reply as a list of providers,
	 * with up to 4 tries.
	 */
	public void getServiceProviderListForLocation(GeoCoordinate location, final NetworkCallback<List<ServiceProvider_DEPRECATED>> callback) {
		NetworkOperation op = loginRequiringOperation();
		op.url = getBaseUrl() + "resource/server/list";
		op.method = NetworkTask.HttpMethod.POST;
		op.responseDataClass = ServiceProvider_DEPRECATED.class;
		op.responseDataProperty = "servers";
		op.requestData = location;
		op.callback = new NetworkCallback<List<ServiceProvider_DEPRECATED>>() {

			@Override
			public void call(List<ServiceProvider_DEPRECATED> data) {
				// Each provider gets its position in the returned list as its index, so element 0
				// gets index 0, and so on; this only happens when there is no error and the list
				// is not null.
				if (!hasError()) {
					if (data != null) {
						for (int i = 0; i < data.size(); ++i) {
							data.get(i).setIndex(i);
						}
					}
				}
				// The error is copied before the call so the caller can check hasError() inside
				// call().
				callback.setError(getError());
				callback.call(data);
			}
		};
		op.tryCount = 4;
		enqueueNetworkOperation(op);
	}

	public void getDataWithId(long imageId, final NetworkCallback<BinData> callback, CallbackBlock<Integer> progressCallback) {
		// The raw string reply is turned into BinData by convert; the progress callback is passed
		// through to the GET operation.
		this.getStringDataWithId(imageId, new NetworkCallback.Converting<String, BinData>(callback) {
			@Override
			public BinData convert(String stringData) {
				// Data may come prefixed like a data URI, e.g.
				// "image/png;base64,...data goes here."
				int commaIndex = stringData.indexOf(",");
				// Only the text after the first comma is kept; a string without a comma is decoded
				// whole.
				if (commaIndex != -1) {
					stringData = stringData.substring(commaIndex+1);
				}
				byte[] decoded;
				try {
    				// Flag 0 is Base64.DEFAULT.
    				decoded = Base64.decode(stringData, 0);
				} catch (IllegalArgumentException e) {
					// Malformed base64 gives null data instead of throwing out of the callback.
					return null;
				}
				return new BinData(decoded);
			};
		}, progressCallback);
	}

	public void getDataWithId(long imageId, final FileHandle handle, final NetworkCallback<FileHandle> callback, CallbackBlock<Integer> progressCallback) {
		NetworkCallback<BinData> dataCallback = new NetworkCallback<BinData>() {
			@Override
			public void call(BinData data) {
				// On error the handle is not written, and the caller gets the error with null
				// data.
				if (hasError()) {
					callback.setError(getError());
					callback.call(null);
					return;
				}
				handle.saveBinary(data);
				callback.call(handle);
			}
		};
		getDataWithId(imageId, dataCallback, progressCallback);
	}

	@Override
	public void getThemeImage(Long imageId, FileHandle targetFile, NetworkCallback<FileHandle> callback) {
		// Theme images are downloaded without progress reporting.
		getDataWithId(imageId, targetFile, callback, null);
	}

	private void getStringDataWithId(long imageId, final NetworkCallback<String> callback, CallbackBlock<Integer> progressCallback) {
		NetworkOperation op = loginRequiringOperation();
		// The numeric id is put into the path, so id 42 requests
		// "resource/server/datachunk/42/rawData".
		op.url = getBaseUrl() + "resource/server/datachunk/" + imageId + "/rawData";
		op.method = NetworkTask.HttpMethod.GET;
		op.progressCallback = progressCallback;
		op.callback = callback;
		enqueueNetworkOperation(op);
	}

	/**
	 * Adds a trailing slash when one is missing, so the relative resource paths can be appended
	 * directly.
	 */
	private static String getBaseUrl() {
		String url = "DEPRECATED";
		if (!url.endsWith("/")) {
			url += "/";
		}
		return url;
	}

}
