/*
 * Periodically builds a status update from the activity data and sends all queued updates to the
 * backend in one batch. Each tick first enqueues a new update unless the activity is Finished,
 * then sends the whole queue if no request is running. On success exactly the sent updates are
 * removed, the response is stored and a StatusUpdateEvent is posted. On failure a
 * StatusUpdateFailedEvent is posted and the interval stretches from 10 to 30 seconds until a later
 * send succeeds.
 */
package fi.fennovo.goteam.client.actions.periodic;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.ActivityStateMachineChangedEvent;
import fi.fennovo.goteam.client.events.StatusUpdateEvent;
import fi.fennovo.goteam.client.events.StatusUpdateFailedEvent;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdate;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.network.NetworkCallback;

import java.util.ArrayList;
import java.util.List;

public class StatusUpdateAction extends PeriodicAction {
    private static final int PERIOD = 10000;                // normal status updates send period
    private static final int PERIOD_AFTER_FAILURE = 30000;  // status update period after a failed update


    private StatusUpdate mPreviousUpdateInOfflineMode = null;

    public StatusUpdateAction() {
        super(true);
        setPeriod(PERIOD);
    }

    @Override
    protected void onTrigger() {
        if (shouldEnqueueNewStatusUpdate()) {
            enqueueNewStatusUpdate();
        }

        if (shouldSendStatusUpdates()) {
            sendStatusUpdates();
        }
    }

    private boolean shouldEnqueueNewStatusUpdate() {
        // Updates keep being enqueued in every status except Finished, even while a request runs
        // or earlier sends fail, so the queue can grow.
        return !ActivityData.ActivityStatus.Finished.equals(mActivityData.getActivityStatus());
    }

    private void enqueueNewStatusUpdate() {
        StatusUpdate update =  StatusUpdate.statusUpdateForActivityData(mActivityData);
        mActivityData.addStatusUpdate(update);
    }

    private boolean shouldSendStatusUpdates() {
        return !isRequestRunning() && mActivityData.getStatusUpdateSendQueue().size() > 0;
    }


    private void sendStatusUpdates() {
        // The queue is copied at send time. For example, three queued updates are sent; a fourth
        // added by a tick during the request remains after removeAll.
        final List<StatusUpdate> updateList =  new ArrayList<>(mActivityData.getStatusUpdateSendQueue());

        setIsRequestRunning(true);
        mBackend.sendStatusUpdates(updateList, new NetworkCallback<StatusUpdateResponse>() {
            @Override
            public void call(StatusUpdateResponse response) {
                setIsRequestRunning(false);
                // A response that arrives after disabling changes nothing, so every queued update
                // is kept.
                if (isEnabled()) {
                if (hasError()) {
                    // post failure event
                    EventBus.getDefault().post(new StatusUpdateFailedEvent(getError()));
                    // Only the delay of the next repost changes; the trigger already pending keeps
                    // its old delay.
                    setPeriod(PERIOD_AFTER_FAILURE);
                    Log.e("GoTeam", "Error sending status update: " + getError().getHttpStatusCode() + ". Queue size: " + mActivityData.getStatusUpdateSendQueue().size());
                } else {
                    mActivityData.getStatusUpdateSendQueue().removeAll(updateList);
                    mActivityData.setNewestStatusUpdateResponse(response);
                    EventBus.getDefault().post(new StatusUpdateEvent(response));
                    setPeriod(PERIOD);
                    Log.d("GoTeam", "Sent " + updateList.size() + " status updates. Queue size: " + mActivityData.getStatusUpdateSendQueue().size());
                }
            }}
        });
    }

    public void onEvent(ActivityStateMachineChangedEvent event) {
    }


}
