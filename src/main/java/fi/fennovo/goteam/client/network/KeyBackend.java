package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.keys.KeyBackup;
import fi.fennovo.goteam.client.models.backend.keys.KeyDifference;
import fi.fennovo.goteam.client.models.backend.keys.KeyTimestamp;

import java.util.List;

/**
 * Key server contract. Every method is asynchronous and reports through NetworkCallback, where
 * hasError() marks a failure.
 */
public interface KeyBackend {

	/**
	 * Download a list of keys from a key backend.
	 *
	 * @param keys list of ids identifying keys in database
	 * @param callback Callback for a list of {@link Key} - objects.
	 */
	public void getKeysWithIdentifiers(List<Long> keys,
										final NetworkCallback<List<Key>> callback);

	/**
	 * Fetch the key database backup for the given device.
	 *
	 * @param deviceId Unique identifier for the device
	 * @param callback Callback for the {@link KeyBackup}.
	 */
	public void getDatabaseBackupForDeviceId(String deviceId, NetworkCallback<KeyBackup> callback);

	/**
	 * Sends the device's key instance difference to the backend.
	 *
	 * @param deviceBackup KeyDifference instance, containing device's key changes
	 * @param deviceId Unique identifier for the device
	 * @param UUID User unique identification
	 * @param callback Callback for the resulting {@link KeyTimestamp}.
	 */
	public void sendKeyInstanceDifference(final KeyDifference deviceBackup,
									String deviceId, final String UUID,
									final NetworkCallback<KeyTimestamp> callback);

	/**
	 * Refresh the full key instance database for given user.
	 *
	 * @param UUID User unique identification
	 * @param callback Callback for the {@link KeyBackup}.
	 */
	public void getKeyInstancesForUuid(String UUID,
									final NetworkCallback<KeyBackup> callback);
}
