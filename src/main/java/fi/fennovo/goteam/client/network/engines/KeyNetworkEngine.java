/*
 * Client for the key service: it fetches keys by id, fetches and updates per-device key instances,
 * and gets a device's backup. Each method builds an operation through loginRequiringOperation, so
 * the parent hook adds Basic auth when the operation runs. The method then sets the route on the
 * normalized base URL, the HTTP method and the JSON mapping, and enqueues the operation. Callbacks
 * are passed straight through, so results and errors reach the caller as NetworkEngine delivers
 * them.
 */
package fi.fennovo.goteam.client.network.engines;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.keys.KeyBackup;
import fi.fennovo.goteam.client.models.backend.keys.KeyDifference;
import fi.fennovo.goteam.client.models.backend.keys.KeyInstance;
import fi.fennovo.goteam.client.models.backend.keys.KeyTimestamp;
import fi.fennovo.goteam.client.network.KeyBackend;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.utilities.UrlUtils;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

import java.util.List;

public class KeyNetworkEngine extends LoginNetworkEngine implements KeyBackend {

	private final String url;

	public KeyNetworkEngine(WorkContext mWorkContext, String useUrl) {
		super(mWorkContext);
		// Every route is appended to this stored URL without adding a separator.
		url = UrlUtils.normalizeUrl(useUrl);
	}

	@Override
	public void getKeysWithIdentifiers(List<Long> keyIdentifiers, NetworkCallback<List<Key>> callback) {
		NetworkOperation op = loginRequiringOperation();
		op.url = url + "api/v1/key/multifetch";
		op.method = NetworkTask.HttpMethod.POST;
		op.responseDataClass = Key.class;
		op.responseDataProperty = "keys";
		op.requestData = Helpers.map("keys", keyIdentifiers);
		op.tryCount = 2;
		op.callback = callback;
		enqueueNetworkOperation(op);
	}

	@Override
	public void getDatabaseBackupForDeviceId(String deviceId, NetworkCallback<KeyBackup> callback) {
		NetworkOperation op = loginRequiringOperation();
		// The device id is a path segment; the JSON reply is read as a single KeyBackup.
		op.url = url + "api/v1/device/" + deviceId + "/instance";
		op.method = NetworkTask.HttpMethod.GET;
		op.responseDataClass = KeyBackup.class;
		op.callback = callback;
		enqueueNetworkOperation(op);
	}

	@Override
	public void sendKeyInstanceDifference(KeyDifference keyDifference, String deviceId, String uuid, NetworkCallback<KeyTimestamp> callback) {
		NetworkOperation op = loginRequiringOperation();
		// Mutates the caller's KeyDifference in place: every update is stamped with this device id
		// and uuid before the object is serialized as the body.
		for (KeyInstance instanceUpdate : keyDifference.getUpdates()) {
			instanceUpdate.setDeviceId(deviceId);
			instanceUpdate.setUuid(uuid);
		}
		op.url = url + "api/v1/instance/update";
		op.method = NetworkTask.HttpMethod.POST;
		op.responseDataClass = KeyTimestamp.class;
		op.requestData = keyDifference;
		op.callback = callback;
		enqueueNetworkOperation(op);
	}

	@Override
	public void getKeyInstancesForUuid(String uuid, NetworkCallback<KeyBackup> callback) {
		NetworkOperation op = loginRequiringOperation();
		// Uses the same device route as the backup fetch, but takes a uuid and ends in "/update"
		// instead of "/instance".
		op.url = url + "api/v1/device/" + uuid + "/update";
		op.method = NetworkTask.HttpMethod.GET;
		op.responseDataClass = KeyBackup.class;
		op.callback = callback;
		enqueueNetworkOperation(op);
	}

}
