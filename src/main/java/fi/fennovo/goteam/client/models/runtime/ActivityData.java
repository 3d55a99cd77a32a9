/*
 * Holds the mutable runtime state of one activity being played. This covers ids and team, points,
 * checkpoint progress, task answers, a string state stack, location and heading, a play timer, and
 * outgoing queues of status updates, task answers and key differences, with map, chat and key
 * sub-data. Jackson annotations shape its JSON form: private setters marked @JsonProperty let
 * Jackson replace whole collections and sub-objects, @JsonDeserialize picks a concrete queue
 * class, and @JsonIgnore keeps location and the derived point total out. The point total is the
 * local points plus the point adjustment from the newest status update response. Every change to
 * it through addPoints or setNewestStatusUpdateResponse posts a PointsChangedEvent on the default
 * EventBus.
 */
package fi.fennovo.goteam.client.models.runtime;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.PointsChangedEvent;
import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;
import fi.fennovo.goteam.client.models.backend.keys.KeyDifference;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdate;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.runtime.keys.KeyData;

import java.util.AbstractQueue;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Dynamic data for running an activity at the moment.
 */
public class ActivityData {

    private long activityId;
    private String activityUuid;
    private String teamName;
    private long teamId = 0L;
    private Clan clan;
    /**
     * Only the locally earned part of the score. The total that getPoints reports also adds the
     * server's point adjustment, when a response has been received.
     */
    private int localPoints = 0;
    private Checkpoint targetCheckpoint;
    private Checkpoint previousCheckpoint;
    private Connection currentConnection;
    /**
     * These collections start empty and are exposed as live objects by their getters. Only the
     * private Jackson setters replace them outright.
     */
    private Set<Long> visitedCheckpointIds = new HashSet<Long>();
    private Map<Long, TaskAnswer> taskAnswers = new HashMap<Long, TaskAnswer>();
    private Set<Long> skippedTaskIds = new HashSet<Long>();
    private boolean nonTargetCheckpointDialogShowing = false;
    private long lastNonTargetCheckpointDialogCloseTime = 0L;
    private boolean thrownOutOfGraph = false;
    private boolean accessibleCheckpointsWithVisibilityRange = false;

    private Stack<String> stateStack = new Stack<String>();

    private Location location;
    private GeoCoordinate coordinate;
    private Heading heading;

    private float travelledDistance;

    /**
     * A new object always starts as Preloaded until something sets another status.
     */
    private ActivityStatus activityStatus = ActivityStatus.Preloaded;

    /**
     * Timer fields are millisecond timestamps or durations, compared with new Date().getTime() in
     * getPlayTime. A value of 0 means "not set", both for the start time and for the current pause
     * time.
     */
    private long playTimerPauseDuration = 0L;
    private long playTimerStartTime = 0L;
    private long playTimerPauseTime = 0L;
    /**
     * Records the wall-clock time seen by the previous getPlayTime call, so the next call can
     * detect the clock moving backwards.
     */
    private long latestNow = 0L;
    private long cheatingAmount = 0L;

    private OutOfActivityZoneData outsideOfActivityZoneData = new OutOfActivityZoneData();

    private StatusUpdateResponse newestStatusUpdateResponse;

    /**
     * AbstractQueue cannot be instantiated, so this tells Jackson to rebuild the queue as a
     * ConcurrentLinkedQueue of StatusUpdate, matching the initial value. The same pattern applies
     * to the four queues below.
     */
    @JsonDeserialize(as = ConcurrentLinkedQueue.class, contentAs = StatusUpdate.class)
    private AbstractQueue<StatusUpdate> statusUpdateSendQueue = new ConcurrentLinkedQueue<StatusUpdate>();

    @JsonDeserialize(as = ConcurrentLinkedQueue.class, contentAs = TaskAnswer.class)
    private AbstractQueue<TaskAnswer> taskAnswerSendQueue = new ConcurrentLinkedQueue<TaskAnswer>();

    @JsonDeserialize(as = ConcurrentLinkedQueue.class, contentAs = TaskAnswer.class)
    private AbstractQueue<TaskAnswer> sentTaskAnswers = new ConcurrentLinkedQueue<TaskAnswer>();

    @JsonDeserialize(as = ConcurrentLinkedQueue.class, contentAs = KeyDifference.class)
    private AbstractQueue<KeyDifference> clanKeyDiffSendQueue = new ConcurrentLinkedQueue<KeyDifference>();

    @JsonDeserialize(as = ConcurrentLinkedQueue.class, contentAs = KeyDifference.class)
    private AbstractQueue<KeyDifference> activityKeyDiffSendQueue = new ConcurrentLinkedQueue<KeyDifference>();

    private MapData mapData = new MapData();

    private ChatData chatData = new ChatData();

    private KeyData keyData = new KeyData();

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public String getActivityUuid() {
        return activityUuid;
    }

    public void setActivityUuid(String activityUuid) {
        this.activityUuid = activityUuid;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public Clan getClan() {
        return clan;
    }

    public void setClan(Clan clan) {
        this.clan = clan;
    }

    /**
     * Derived from two fields, so it is kept out of JSON. For example, localPoints 40 with a point
     * adjustment of -10 gives 30, and with no response it gives 40.
     */
    @JsonIgnore
    public int getPoints() {
        return this.newestStatusUpdateResponse != null ? this.localPoints + this.newestStatusUpdateResponse.getPointAdjustment() : this.localPoints;
    }

    public int getLocalPoints() {
        return localPoints;
    }

    /**
     * Private, so only Jackson sets the raw value. Other code changes points through addPoints,
     * which clamps the total and posts the change event.
     */
    @JsonProperty
    private void setLocalPoints(int localPoints) {
        this.localPoints = localPoints;
    }

    public Checkpoint getTargetCheckpoint() {
        return targetCheckpoint;
    }

    public void setTargetCheckpoint(Checkpoint targetCheckpoint) {
        this.targetCheckpoint = targetCheckpoint;
    }

    public Checkpoint getPreviousCheckpoint() {
        return previousCheckpoint;
    }

    public void setPreviousCheckpoint(Checkpoint previousCheckpoint) {
        this.previousCheckpoint = previousCheckpoint;
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }

    public void setCurrentConnection(Connection currentConnection) {
        this.currentConnection = currentConnection;
    }

    /**
     * Returns the live set rather than a copy, so callers' changes alter this object's state
     * directly.
     */
    public Set<Long> getVisitedCheckpointIds() {
        return visitedCheckpointIds;
    }

    @JsonProperty
    private void setVisitedCheckpointIds(Set<Long> visitedCheckpointIds) {
        this.visitedCheckpointIds = visitedCheckpointIds;
    }

    public Map<Long, TaskAnswer> getTaskAnswers() {
        return taskAnswers;
    }

    @JsonProperty
    private void setTaskAnswers(Map<Long, TaskAnswer> taskAnswers) {
        this.taskAnswers = taskAnswers;
    }

    public Set<Long> getSkippedTaskIds() {
        return skippedTaskIds;
    }

    @JsonProperty
    private void setSkippedTaskIds(Set<Long> skippedTaskIds) {
        this.skippedTaskIds = skippedTaskIds;
    }

    public boolean isNonTargetCheckpointDialogShowing() {
        return nonTargetCheckpointDialogShowing;
    }

    public void setNonTargetCheckpointDialogShowing(boolean nonTargetCheckpointDialogShowing) {
        this.nonTargetCheckpointDialogShowing = nonTargetCheckpointDialogShowing;
    }

    public long getLastNonTargetCheckpointDialogCloseTime() {
        return lastNonTargetCheckpointDialogCloseTime;
    }

    public void setLastNonTargetCheckpointDialogCloseTime(long lastNonTargetCheckpointDialogCloseTime) {
        this.lastNonTargetCheckpointDialogCloseTime = lastNonTargetCheckpointDialogCloseTime;
    }

    public boolean getThrownOutOfGraph() {
        return thrownOutOfGraph;
    }

    public void setThrownOutOfGraph(boolean thrownOutOfGraph) {
        this.thrownOutOfGraph = thrownOutOfGraph;
    }

    public boolean getAccessibleCheckpointsWithVisibilityRange() {
        return accessibleCheckpointsWithVisibilityRange;
    }

    public void setAccessibleCheckpointsWithVisibilityRange(boolean accessibleCheckpointsWithVisibilityRange) {
        this.accessibleCheckpointsWithVisibilityRange = accessibleCheckpointsWithVisibilityRange;
    }

    public Stack<String> getStateStack() {
        return stateStack;
    }

    @JsonProperty
    private void setStateStack(Stack<String> stateStack) {
        this.stateStack = stateStack;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Kept out of JSON. After deserialization the location is null until setLocation is called
     * again.
     */
    @JsonIgnore
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Heading getHeading() {
        return heading;
    }

    public void setHeading(Heading heading) {
        this.heading = heading;
    }

    public ActivityStatus getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(ActivityStatus activityStatus) {
        this.activityStatus = activityStatus;
    }

    /**
     * Returns 0 until a start time is set. Otherwise it returns the elapsed time minus all pauses
     * plus cheatingAmount. Example: start 1000, now 61000, stored pause duration 10000, not paused
     * gives 60000 - 10000 = 50000. If also paused since 51000, a further 10000 is subtracted,
     * giving 40000. This is not a pure read, because it updates latestNow and can grow
     * cheatingAmount.
     */
    public long getPlayTime() {
        long result = 0L;
        if (this.playTimerStartTime != 0L) {
            long now = new Date().getTime();
            long playTime = now - this.playTimerStartTime;
            // An ongoing pause (pause time not 0) is counted up to now, in addition to the
            // durations already added through addPlayTimerPauseDuration.
            long pauseTime = this.playTimerPauseDuration + (this.playTimerPauseTime != 0L ? now - this.playTimerPauseTime : 0L);
            // Handles a clock that reads earlier than on the previous call. With latestNow 70000
            // and now 65000, cheatingAmount grows by 5000 + 5000 = 10000. The elapsed time shrinks
            // by 5000 but the result still rises by 5000 overall.
            if (now < this.latestNow) {
                this.cheatingAmount += this.latestNow - now + 5000;
                Log.i("GoTeam", "Time cheating attempt detected, added time to clock: " + (this.latestNow - now + 5000) + "ms.");
            }
            // Updated on every call, so each check compares against the previous call, not against
            // the largest time ever seen.
            this.latestNow = now;
            result = playTime - pauseTime + this.cheatingAmount;
        }
        return result;
    }

    public long getPlayTimerPauseDuration() {
        return playTimerPauseDuration;
    }

    /**
     * Overwrites the accumulated pause total, whereas addPlayTimerPauseDuration adds to it.
     */
    public void setPlayTimerPauseDuration(long playTimerPauseDuration) {
        this.playTimerPauseDuration = playTimerPauseDuration;
    }

    public long getPlayTimerStartTime() {
        return playTimerStartTime;
    }

    public void setPlayTimerStartTime(long playTimerStartTime) {
        this.playTimerStartTime = playTimerStartTime;
    }

    public long getPlayTimerPauseTime() {
        return playTimerPauseTime;
    }

    public void setPlayTimerPauseTime(long playTimerPauseTime) {
        this.playTimerPauseTime = playTimerPauseTime;
    }

    public long getLatestNow() {
        return latestNow;
    }

    public void setLatestNow(long latestNow) {
        this.latestNow = latestNow;
    }

    public long getCheatingAmount() {
        return cheatingAmount;
    }

    public void setCheatingAmount(long cheatingAmount) {
        this.cheatingAmount = cheatingAmount;
    }

    public OutOfActivityZoneData getOutsideOfActivityZoneData() {
        return outsideOfActivityZoneData;
    }

    @JsonProperty
    private void setOutsideOfActivityZoneData(OutOfActivityZoneData outsideOfActivityZoneData) {
        this.outsideOfActivityZoneData = outsideOfActivityZoneData;
    }

    public StatusUpdateResponse getNewestStatusUpdateResponse() {
        return newestStatusUpdateResponse;
    }

    /**
     * Compares the total before and after swapping the response, so the event fires only when the
     * total changes. A new response with the same adjustment posts nothing, and neither does a
     * change offset exactly by local points.
     */
    public void setNewestStatusUpdateResponse(StatusUpdateResponse newestStatusUpdateResponse) {
        int points = this.getPoints();
        this.newestStatusUpdateResponse = newestStatusUpdateResponse;
        if (this.getPoints() != points) {
            EventBus.getDefault().post(new PointsChangedEvent());
        }
    }

    public AbstractQueue<StatusUpdate> getStatusUpdateSendQueue() {
        return statusUpdateSendQueue;
    }

    /**
     * The queue is a ConcurrentLinkedQueue unless replaced, and its add throws
     * NullPointerException for a null element instead of storing it.
     */
    public void addStatusUpdate(StatusUpdate statusUpdate) {
        statusUpdateSendQueue.add(statusUpdate);
    }

    public AbstractQueue<TaskAnswer> getTaskAnswerSendQueue() {
        return taskAnswerSendQueue;
    }

    public void addTaskAnswer(TaskAnswer taskAnswer) {
        taskAnswerSendQueue.add(taskAnswer);
    }

    public AbstractQueue<TaskAnswer> getSentTaskAnswers() {
        return sentTaskAnswers;
    }

    /**
     * Collects answers separately from taskAnswerSendQueue, which holds the answers still waiting
     * to be sent.
     */
    public void addSentAnswer(TaskAnswer taskAnswer) {
        sentTaskAnswers.add(taskAnswer);
    }

    public AbstractQueue<KeyDifference> getClanKeyDiffSendQueue() {
        return clanKeyDiffSendQueue;
    }

    public void addClanKeyDiff(KeyDifference clanKeyDiff) {
        clanKeyDiffSendQueue.add(clanKeyDiff);
    }

    public AbstractQueue<KeyDifference> getActivityKeyDiffSendQueue() {
        return activityKeyDiffSendQueue;
    }

    public void addActivityKeyDiff(KeyDifference activityKeyDiff) {
        activityKeyDiffSendQueue.add(activityKeyDiff);
    }

    public float getTravelledDistance() {
        return travelledDistance;
    }

    public void setTravelledDistance(float travelledDistance) {
        this.travelledDistance = travelledDistance;
    }

    public ChatData getChatData() {
        return chatData;
    }

    @JsonProperty
    private void setChatData(ChatData chatData) {
        this.chatData = chatData;
    }

    public MapData getMapData() {
        return mapData;
    }

    @JsonProperty
    private void setMapData(MapData mapData) {
        this.mapData = mapData;
    }

    public KeyData getKeyData() {
        return keyData;
    }

    @JsonProperty
    private void setKeyData(KeyData keyData) {
        this.keyData = keyData;
    }

    /**
     * Add points to the local status.
     */
    public void addPoints(int points) {
        int oldPoints = this.getPoints();
        if (this.getPoints() + points < 0) {
            if (this.newestStatusUpdateResponse != null) {
                this.localPoints = -this.newestStatusUpdateResponse.getPointAdjustment();
            } else {
                this.localPoints = 0;
            }
        } else {
            this.localPoints += points;
        }

        // Posts PointsChangedEvent only when the total actually moved, so adding 0, or a clamp
        // from 0 to 0, stays silent.
        if (this.getPoints() != oldPoints) {
            EventBus.getDefault().post(new PointsChangedEvent());
        }
    }

    /**
     * Accumulates a finished pause into the total that getPlayTime subtracts.
     */
    public void addPlayTimerPauseDuration(long playTimerPauseDuration) {
        this.playTimerPauseDuration += playTimerPauseDuration;
    }

    /**
     * True only when there is a current connection and that connection is not optional. A null or
     * optional connection counts as outside.
     */
    public boolean isTeamInsideGraph() {
        return this.currentConnection != null && !this.currentConnection.getIsConnectionOptional();
    }

    /**
     * Status applied to an activity locally.
     */
    public enum ActivityStatus {
        Preloaded,
        Ongoing,
        Finished
    }
}
