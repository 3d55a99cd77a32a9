package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.CustomMap;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.Team;
import fi.fennovo.goteam.client.models.backend.TeamPosition;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;
import fi.fennovo.goteam.client.models.backend.ranking_list.TeamRanking;
import fi.fennovo.goteam.client.models.backend.route_calculation.RouteCalculationInfo;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdate;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

import java.util.List;

/**
 * Contract for one activity server; T is the model the implementation holds. Every request is
 * asynchronous, and callers check hasError() inside call() to tell a failure from a result.
 */
public interface ActivityBackend<T> {
	T getModel();

	void setModel(T model);

	/**
	 * These setters choose the server, team, clan and activity that later requests act on, so set
	 * them before making requests.
	 */
	void setUrl(String url);

	void setTeamName(String teamName);

	void setClan(Clan clan);

	void setActivityId(long activityId);

	Team getTeam();

	void cancelAllRunningOperations();

	void getRankingList(NetworkCallback<List<TeamRanking>> callback);

	void getActivityListForLocation(GeoCoordinate coordinate, NetworkCallback<List<ActivityDescription>> callback);

	void getActivityWithId(long id, NetworkCallback<Activity> callback);

	/**
	 * Access a data object (image or text) from the server.
	 *
	 * @param id The id of the object to fetch.
	 * @param callback Callback for a {@link BinData} object after download completes.
	 * @param progressCallback Optional callback for progress information. Long running operations will
	 *                         call this with the current progress expressed as an
	 *                         integer between 0 and 100. Long running operations are: getDataWithId
	 *                         and getTileForCustomMap.
	 */
	void getDataWithId(long id, NetworkCallback<BinData> callback, CallbackBlock<Integer> progressCallback);

	/**
	 * Same as the other getDataWithId, but writes file directly to disk.
	 * @see #getDataWithId(long, NetworkCallback, CallbackBlock)
	 */
	void getDataWithId(long id, FileHandle outputFile, NetworkCallback<FileHandle> callback, CallbackBlock<Integer> progressCallback);

	/**
	 * Access a tile for custom map, to be cached on the disk.
	 *
	 * @param activityId The id of the activity.
	 * @param x The X coordinate of the tile.
	 * @param y The Y coordinate of the tile.
	 * @param zoom The zoom level of the tile.
	 * @param outputFile File to write the tile to.
	 * @param callback Callback for a {@link FileHandle} object after download completes.
	 * @param progressCallback Optional callback for progress information. Long running operations will
	 *                         call this with the current progress expressed as an
	 *                         integer between 0 and 100. Long running operations are: getDataWithId
	 *                         and getTileForCustomMap.
	 */
	void getTileForCustomMap(long activityId, int x, int y, int zoom, FileHandle outputFile,
							 NetworkCallback<FileHandle> callback, CallbackBlock<Integer> progressCallback);

	/**
	 * Team positions come back as a list through the callback, never as a return value.
	 */
	void getTeamLocations(NetworkCallback<List<TeamPosition>> callback);

	void getClanMembersLocations(NetworkCallback<List<TeamPosition>> callback);

	/**
	 * offset and limit page through the key grants, so callers step offset forward by limit to
	 * fetch more.
	 */
	void getKeysGrantedByController(int offset, int limit, NetworkCallback<List<KeyGrant>> callback);

	/**
	 * mapId is a boxed Long, unlike the primitive ids used elsewhere in this interface.
	 */
	void getCustomMapWithId(Long mapId, NetworkCallback<CustomMap> callback);

	void sendTaskAnswer(TaskAnswer answer, NetworkCallback<Object> callback);

	void sendStatusUpdates(List<StatusUpdate> updates, NetworkCallback<StatusUpdateResponse> callback);

	/**
	 * The next checkpoint arrives as its id, a Long.
	 */
	void getNextCheckpoint(RouteCalculationInfo routeInfo, NetworkCallback<Long> callback);

	/**
	 * The permission answer needs a request, so it arrives through the callback as a Boolean.
	 */
	void isPermissionToStartPlaying(NetworkCallback<Boolean> callback);
}
