/*
 * Sends and fetches chat messages for the current activity over the server's /api/v1/messages
 * endpoints, choosing the thread by chat type. Controller messages go to the activity's controller
 * thread, clan messages go to the clan's thread, and the rest go to the activity's thread. Thread
 * identifiers come from mActivityData and sender details come from the team held in the model, so
 * setActivityData and setTeam must be called before requests are made or run. Each request is
 * enqueued as a join-requiring operation.
 */
package fi.fennovo.goteam.client.network.engines;

import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.Team;
import fi.fennovo.goteam.client.models.backend.messaging.ChatTimestamp;
import fi.fennovo.goteam.client.models.backend.messaging.Message;
import fi.fennovo.goteam.client.models.backend.messaging.MessageThread;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.backend.ActivityNetworkEngineModel;
import fi.fennovo.goteam.client.network.ChatBackend;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.UrlUtils;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

public class ChatNetworkEngine extends JoinActivityNetworkEngine implements ChatBackend<ActivityNetworkEngineModel>
{
    private ActivityNetworkEngineModel mModel = new ActivityNetworkEngineModel();
    private String mUrl;
    private long mActivityId;
    private String mTeamName;
    /**
     * Source of the activity and clan UUIDs used in every chat URL.
     */
    private ActivityData mActivityData;

    public ChatNetworkEngine(WorkContext context, String serverAddress)
    {
        super(context);
        // The constructor stores the address as given, and only setUrl passes it through
        // UrlUtils.normalizeUrl; the chat paths here start with a slash.
        mUrl = serverAddress;
    }

    public ActivityData getActivityData()
    {
        return mActivityData;
    }

    public void setActivityData(ActivityData value)
    {
        mActivityData = value;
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
    public String getTeamName()
    {
        return mTeamName;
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
    public void getMessageThreadForType(final Message.ChatType chatType, NetworkCallback<MessageThread> callback)
    {
        NetworkOperation net = joinRequiringOperation();
        // The URL is built only when the request runs, from the team and activity data current at
        // that moment; for CONTROLLER the path adds /controller/ and the team id.
        net.beforeExecute = new CallbackBlock<NetworkOperation>()
        {
            public void call(NetworkOperation net)
            {
                if(chatType == Message.ChatType.CONTROLLER)
                {
                    net.url = mUrl + "/api/v1/messages/uuid/" + mActivityData.getActivityUuid() + "/controller/" + getTeam().getTeamId();
                }
                else
                {
                    // Non-controller types use the clan UUID for CLAN and the activity UUID for
                    // any other type.
                    net.url = mUrl + "/api/v1/messages/uuid/" + (chatType == Message.ChatType.CLAN ? mActivityData.getClan().getUuid() : mActivityData.getActivityUuid());
                }
            }
        };
        net.method = NetworkTask.HttpMethod.GET;
        net.responseDataClass = MessageThread.class;
        net.callback = callback;

        enqueueNetworkOperation(net);
    }

    @Override
    public void sendMessage(final Message message, NetworkCallback<Object> callback)
    {
        NetworkOperation net = joinRequiringOperation();
        // Sender fields are filled from the team at run time, which changes the caller's message
        // object, and the message is attached as the body only then.
        net.beforeExecute = new CallbackBlock<NetworkOperation>()
        {
            public void call(NetworkOperation net)
            {
                message.setTeamId(getTeam().getTeamId());
                message.setSenderId(getTeam().getTeamId());
                message.setSenderName(getTeam().getName());
                net.requestData = message;
            }
        };

        // Unlike getMessageThreadForType, this URL is computed at call time, so mActivityData, and
        // its clan for CLAN, must already be set; the controller path here has no team id.
        if(message.getChatType() == Message.ChatType.CONTROLLER)
        {
            net.url = mUrl + "/api/v1/messages/uuid/" + mActivityData.getActivityUuid() + "/controller";
        }
        else
        {
            net.url = mUrl + "/api/v1/messages/uuid/" + (message.getChatType() == Message.ChatType.CLAN ? mActivityData.getClan().getUuid() : mActivityData.getActivityUuid());
        }

        // Sent with PUT; the reply is decoded as ChatTimestamp even though the callback is typed
        // to Object.
        net.method = NetworkTask.HttpMethod.PUT;
        net.responseDataClass = ChatTimestamp.class;
        net.callback = callback;

        enqueueNetworkOperation(net);
    }
}
