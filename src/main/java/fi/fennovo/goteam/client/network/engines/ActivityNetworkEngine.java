/*
 * Sends the game's server requests for one activity and team. Each method fills in a
 * NetworkOperation with URL, HTTP method, request body, response model or decoder, and callback,
 * then enqueues it on the inherited queue instead of running it. Operations come from either
 * loginRequiringOperation or joinRequiringOperation. The join ones build their URL in
 * beforeExecute from the current team, so setTeam must have happened before they run, while the
 * login ones build it at call time from mUrl and mActivityId. Binary data chunks are fetched as
 * text, base64-decoded and optionally saved to a file.
 */
package fi.fennovo.goteam.client.network.engines;

import android.util.Base64;

import fi.fennovo.goteam.client.Helpers;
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
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateList;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.models.runtime.backend.ActivityNetworkEngineModel;
import fi.fennovo.goteam.client.network.ActivityBackend;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.UrlUtils;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

import java.util.List;

/**
 * Implements ActivityBackend interface which uses internet connection to get needed data
 */
public class ActivityNetworkEngine extends JoinActivityNetworkEngine implements ActivityBackend<ActivityNetworkEngineModel>
{
    /**
     * Base server address, kept in the form UrlUtils.normalizeUrl returns; every path below is
     * appended to it directly.
     */
    private String mUrl;
    private long mActivityId;
    private String mTeamName;
    /**
     * Holds the team and clan, so replacing it through setModel swaps both at once.
     */
    private ActivityNetworkEngineModel mModel = new ActivityNetworkEngineModel();

    public ActivityNetworkEngine(WorkContext context)
    {
        super(context);
    }

    @Override
    public String getUrl()
    {
        return mUrl;
    }

    @Override
    public void setUrl(String url)
    {
        mUrl = UrlUtils.normalizeUrl(url);
    }

    @Override
    public long getActivityId()
    {
        return mActivityId;
    }

    @Override
    public void setActivityId(long activityId)
    {
        mActivityId = activityId;
    }

    @Override
    public String getTeamName()
    {
        return mTeamName;
    }

    @Override
    public void setTeamName(String teamName)
    {
        mTeamName = teamName;
    }

    @Override
    public Team getTeam() {
        return mModel.getTeam();
    }

    @Override
    public void setTeam(Team team) {
        mModel.setTeam(team);
    }

    @Override
    public Clan getClan() {
        return mModel.getClan();
    }

    @Override
    public void setClan(Clan clan) {
        mModel.setClan(clan);
    }

    @Override
    public ActivityNetworkEngineModel getModel()
    {
        return mModel;
    }

    @Override
    public void setModel(ActivityNetworkEngineModel model)
    {
        mModel = model;
    }

    @Override
    public void cancelAllRunningOperations()
    {
        cancelAllOperations();
    }

    @Override
    public void getActivityListForLocation(GeoCoordinate coord, final NetworkCallback<List<ActivityDescription>> callback)
    {
        NetworkOperation net = loginRequiringOperation();

        net.url = mUrl + "resource/game/runninglist";
        net.method = NetworkTask.HttpMethod.POST;
        net.responseDataClass = ActivityDescription.class;
        // The list is read from the response's games property, with each element decoded as an
        // ActivityDescription, and up to four tries are allowed.
        net.responseDataProperty = "games";
        net.requestData = coord;
        net.tryCount = 4;
        net.callback = callback;

        enqueueNetworkOperation(net);
    }

    @Override
    public void getActivityWithId(long id, NetworkCallback<Activity> callback)
    {  
        NetworkOperation net = loginRequiringOperation();

        // Chunk content is loaded separately through getDataWithId, so the activity is requested
        // with withoutDataChunks=true.
        net.url = mUrl + "resource/game/" + id + "?withoutDataChunks=true&isClient=true";
        net.method = NetworkTask.HttpMethod.GET;
        net.responseDataClass = Activity.class;
        net.callback = callback;
        
        enqueueNetworkOperation(net);
    }

    @Override
    public void isPermissionToStartPlaying(final NetworkCallback<Boolean> callback)
    {
        NetworkOperation net = joinRequiringOperation();

        // The URL is left unset here; activityUrlCreator fills it in just before execution, for
        // example U + resource/game/12/team/5/launched for base U, activity 12 and team 5.
        net.beforeExecute = activityUrlCreator("launched");
        net.method = NetworkTask.HttpMethod.GET;
        net.callback = callback;
        // No response model is set; the decoder parses the raw body as JSON and returns its
        // launched field as a Boolean for the callback.
        net.decoder = new CallbackBlock.P1r<Object, String>()
        {
            @Override
            public Object call(String data)
            {
                return Helpers.toObject(data).get("launched").asBoolean();
            }
        };

        enqueueNetworkOperation(net);
    }

    @Override
    public void getNextCheckpoint(RouteCalculationInfo calcInfo, final NetworkCallback<Long> callback)
    {
        NetworkOperation net = joinRequiringOperation();

        net.beforeExecute = activityUrlCreator("nextcheckpoint");
        net.method = NetworkTask.HttpMethod.POST;
        net.requestData = calcInfo;
        net.callback = callback;
        // Same pattern as isPermissionToStartPlaying, but this one reads nextCheckPointId as a
        // long.
        net.decoder = new CallbackBlock.P1r<Object, String>()
        {
            @Override
            public Object call(String data)
            {
                return Helpers.toObject(data).get("nextCheckPointId").asLong();
            }
        };

        enqueueNetworkOperation(net);
    }

    @Override
    public void sendStatusUpdates(List<StatusUpdate> updates, NetworkCallback<StatusUpdateResponse> callback)
    {
        NetworkOperation net = joinRequiringOperation();

        net.beforeExecute = activityUrlCreator("statusupdate");
        net.method = NetworkTask.HttpMethod.POST;
        // The list is sent wrapped in a StatusUpdateList rather than as the list itself.
        net.requestData = new StatusUpdateList(updates);
        net.responseDataClass = StatusUpdateResponse.class;
        net.callback = callback;

        enqueueNetworkOperation(net);
    }

    @Override
    public void sendTaskAnswer(TaskAnswer answer, NetworkCallback<Object> callback)
    {
        NetworkOperation net = joinRequiringOperation();

        net.beforeExecute = activityUrlCreator("answer");
        net.method = NetworkTask.HttpMethod.POST;
        net.requestData = answer;
        // No response model or decoder is set, which matches the untyped NetworkCallback<Object>.
        net.callback = callback;

        enqueueNetworkOperation(net);
    }
    
    @Override
    public void getRankingList(NetworkCallback<List<TeamRanking>> callback)
    {
        NetworkOperation net = loginRequiringOperation();

        // mActivityId is read now, at call time, so setActivityId must precede this call; the list
        // comes from the rankingList property, with up to four tries.
        net.url = mUrl + "resource/game/" + mActivityId + "/rankinglist";
        net.method = NetworkTask.HttpMethod.GET;
        net.responseDataClass = TeamRanking.class;
        net.responseDataProperty = "rankingList";
        net.callback = callback;
        net.tryCount = 4;
        
        enqueueNetworkOperation(net);
    }
    
    @Override
    public void getTeamLocations(NetworkCallback<List<TeamPosition>> callback)
    {
        NetworkOperation net = loginRequiringOperation();

        // Positions of every team in the activity, read from the positions property.
        net.url = mUrl + "resource/game/" + mActivityId + "/team/position/all";
        net.method = NetworkTask.HttpMethod.GET;
        net.responseDataClass = TeamPosition.class;
        net.responseDataProperty = "positions";
        net.callback = callback;

        enqueueNetworkOperation(net);
    }
    
    @Override
    public void getClanMembersLocations(NetworkCallback<List<TeamPosition>> callback)
    {
        NetworkOperation net = loginRequiringOperation();

        // getClan() is dereferenced immediately, so a clan must be set before calling, otherwise
        // this throws NullPointerException.
        net.url = mUrl + "resource/game/" + mActivityId + "/clan/" + getClan().getId() + "/position/all";
        net.method = NetworkTask.HttpMethod.GET;
        net.responseDataClass = TeamPosition.class;
        net.responseDataProperty = "positions";
        net.callback = callback;

        enqueueNetworkOperation(net);
    }
    
    @Override
    public void getCustomMapWithId(final Long identifier, final NetworkCallback<CustomMap> callback)
    {
        NetworkOperation net = loginRequiringOperation();
        
        net.url = mUrl + "resource/map/" + identifier;
        net.method = NetworkTask.HttpMethod.GET;
        net.responseDataClass = CustomMap.class;
        net.callback = callback;
        
        enqueueNetworkOperation(net);
    }

    /**
     * Fetches a chunk's raw body as a string and allows ten tries, more than any other request
     * here; no response model is set, and getDataWithId converts the string itself.
     */
    private void getStringDataWithId(long identifier, NetworkCallback<String> callback, CallbackBlock<Integer> progressCallback)
    {
        final NetworkOperation net = loginRequiringOperation();
        
        net.url = mUrl + "resource/datachunk/" + identifier + "/rawData";
        net.tryCount = 10;
        net.method = NetworkTask.HttpMethod.GET;
        net.progressCallback = progressCallback;
        net.callback = callback;

        enqueueNetworkOperation(net);
    }

    @Override
    public void getDataWithId(long imageId, NetworkCallback<BinData> callback, CallbackBlock<Integer> progressCallback)
    {
        // Wraps the caller's BinData callback in a converter so the string response is decoded
        // before it reaches the caller.
        getStringDataWithId(imageId, new NetworkCallback.Converting<String, BinData> (callback)
        {
            @Override
            public BinData convert(String response)
            {
                // The body may carry a prefix ending in a comma, as in a data URI. Everything up
                // to and including the first comma is dropped, so "prefix,AAAA" becomes "AAAA",
                // while a body without a comma is used whole.
                int indexOfComma = response.indexOf(",");
                String base64Data = response;
                if(indexOfComma != -1) base64Data = response.substring(indexOfComma + 1);
                
                byte[] data;
                try
                {
                    // split("=")[0] cuts the string at the first '=', which removes padding and
                    // matches the NO_PADDING flag.
                    data = Base64.decode(base64Data.split("=")[0], Base64.NO_PADDING); 
                }
                catch(Exception e)
                {
                    // A malformed payload makes convert return null rather than throw.
                    e.printStackTrace();
                    return null;
                }
               
                return new BinData(data);
            }
        }, progressCallback);
    }

    @Override
    public void getDataWithId(long imageId, final FileHandle fileHandle, NetworkCallback<FileHandle> callback, CallbackBlock<Integer> progressCallback)
    {
        // Reuses the BinData overload and adds a second conversion, so the chain runs from string
        // to BinData to a saved FileHandle.
        getDataWithId(imageId, new NetworkCallback.Converting<BinData, FileHandle>(callback)
        {
            @Override
            protected FileHandle convert(BinData data)
            {                
                // Null here means base64 decoding failed; nothing is written, and convert returns
                // null instead of the handle.
                if(data != null)
                {
                    fileHandle.saveBinary(data);
                    return fileHandle;
                }
                return null;
            }
            
        }, progressCallback);        
    }

    @Override
    public void getTileForCustomMap(final long mapId,
                                    final int zoom,
                                    final int x,
                                    final int y,
                                    final FileHandle targetFile,
                                    NetworkCallback<FileHandle> callback,
                                    CallbackBlock<Integer> progressCallback)
    {
        NetworkOperation net = loginRequiringOperation();

        // %d formats each number in decimal, so map 7, zoom 3, x 4 and y 2 give
        // resource/map/tile/7/3/4/2.
        net.url = mUrl + String.format("resource/map/tile/%d/%d/%d/%d", mapId, zoom, x, y);
        net.method = NetworkTask.HttpMethod.GET;
        net.progressCallback = progressCallback;
        // Unlike data chunks, tiles carry targetFile and no decoder, which matches the FileHandle
        // callback.
        net.targetFile = targetFile;
        net.callback = callback;

        enqueueNetworkOperation(net);
    }

    @Override
    public void getKeysGrantedByController(int startIndex, int endIndex, final NetworkCallback<List<KeyGrant>> callback)
    {
        NetworkOperation net = joinRequiringOperation();

        // The range bounds go into the path, so 0 and 20 give controllerKeyGrants/0/20 after the
        // team segment.
        net.beforeExecute = activityUrlCreator("controllerKeyGrants/" + startIndex + "/" + endIndex);
        net.method = NetworkTask.HttpMethod.GET;
        net.responseDataClass = KeyGrant.class;
        net.callback = callback;

        enqueueNetworkOperation(net);
    }

    /**
     * Returns a beforeExecute hook that reads getUrl, getActivityId and getTeam only when the
     * operation runs. Later changes to those values are picked up, and a missing team at that
     * point throws NullPointerException.
     */
    private CallbackBlock<NetworkOperation> activityUrlCreator(final String command)
    {
        return new CallbackBlock<NetworkOperation>()
        {
            public void call(NetworkOperation net)
            {
                net.url = getUrl()
                        + "resource/game/" + getActivityId()
                        + "/team/" + getTeam().getTeamId()
                        + "/" + command;
            }
        };
    }
}
