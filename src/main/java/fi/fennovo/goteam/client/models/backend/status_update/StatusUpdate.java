/*
 * Carries a team's periodic status report, as Jackson-mapped fields for position, elapsed play,
 * distance, points, a status code and the latest key-data and chat timestamps the client has seen.
 * Reports are built from runtime ActivityData, or as a zeroed "not joined" report before the team
 * enters an activity. The status code comes from the name of the state on top of the activity's
 * state stack, translated through the nested TeamStatus enum into its wire string.
 * isEqualIgnoreTime compares two reports on position, distance, points and status only.
 */
package fi.fennovo.goteam.client.models.backend.status_update;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.states.CheckpointState;
import fi.fennovo.goteam.client.states.FinishState;
import fi.fennovo.goteam.client.states.OnDemandTaskState;
import fi.fennovo.goteam.client.states.OutOfActivityZoneState;
import fi.fennovo.goteam.client.states.SelectingNextTargetState;
import fi.fennovo.goteam.client.states.StartState;
import fi.fennovo.goteam.client.states.TravellingToCheckpointState;
import fi.fennovo.goteam.client.states.TravellingToFinishAreaState;
import fi.fennovo.goteam.client.states.TravellingToStartAreaState;
import fi.fennovo.goteam.client.states.WaitingForLaunchState;

import java.util.Date;

public class StatusUpdate {
    private Double latitude;
    private Double longitude;
    /**
     * Wall-clock creation time in epoch milliseconds, set from new Date() by both factory methods.
     */
    private long timestamp;
    private long gameTime;
    private long traveledDistance;
    private String status;
    /**
     * Boxed so it can stay null; the factory sets it only while heading to, or choosing, a
     * checkpoint that has a known target.
     */
    private Long nextCheckPointId;
    private int points;

    /**
     * These five timestamps echo the newest key-data and chat changes the client already holds;
     * StatusUpdateResponse has fields with the same names.
     */
    private long latestClanKeyDataTimestamp;
    private long latestActivityKeyDataTimestamp;
    private long latestControllerChatTimestamp;
    private long latestClanChatTimestamp;
    private long latestActivityChatTimestamp;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    @JsonIgnore
    public void setCoordinate(GeoCoordinate position) {
        latitude = position.getLatitude();
        longitude = position.getLongitude();
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getTraveledDistance() {
        return traveledDistance;
    }

    public void setTraveledDistance(long traveledDistance) {
        this.traveledDistance = traveledDistance;
    }

    public Long getNextCheckPointId() {
        return nextCheckPointId;
    }

    public void setNextCheckPointId(Long nextCheckPointId) {
        this.nextCheckPointId = nextCheckPointId;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLatestClanKeyDataTimestamp() {
        return latestClanKeyDataTimestamp;
    }

    public void setLatestClanKeyDataTimestamp(long latestClanKeyDataTimestamp) {
        this.latestClanKeyDataTimestamp = latestClanKeyDataTimestamp;
    }

    public long getLatestActivityKeyDataTimestamp() {
        return latestActivityKeyDataTimestamp;
    }

    public void setLatestActivityKeyDataTimestamp(long latestActivityKeyDataTimestamp) {
        this.latestActivityKeyDataTimestamp = latestActivityKeyDataTimestamp;
    }

    public long getLatestControllerChatTimestamp() {
        return latestControllerChatTimestamp;
    }

    public void setLatestControllerChatTimestamp(long latestControllerChatTimestamp) {
        this.latestControllerChatTimestamp = latestControllerChatTimestamp;
    }

    public long getLatestClanChatTimestamp() {
        return latestClanChatTimestamp;
    }

    public void setLatestClanChatTimestamp(long latestClanChatTimestamp) {
        this.latestClanChatTimestamp = latestClanChatTimestamp;
    }

    public long getLatestActivityChatTimestamp() {
        return latestActivityChatTimestamp;
    }

    public void setLatestActivityChatTimestamp(long latestActivityChatTimestamp) {
        this.latestActivityChatTimestamp = latestActivityChatTimestamp;
    }

    /**
     * Snapshots the activity's current position, score, rounded distance and play time, and key
     * and chat timestamps, then derives the status string from the top of the state stack; the
     * stack is only peeked, never popped.
     */
    public static StatusUpdate statusUpdateForActivityData(ActivityData activityData) {

        StatusUpdate status = new StatusUpdate();

        status.latitude = activityData.getCoordinate().getLatitude();
        status.longitude = activityData.getCoordinate().getLongitude();

        // Stamped at build time, not taken from the activity data.
        status.timestamp = new Date().getTime();

        status.points = activityData.getLocalPoints();
        // Rounded to the nearest whole number, so a distance of 12.5 is sent as 13 and 12.4 as 12.
        status.traveledDistance = Math.round(activityData.getTravelledDistance());
        status.gameTime = Math.round(activityData.getPlayTime());

        status.latestClanKeyDataTimestamp = activityData.getKeyData().getLatestClanKeyChangeTimestamp();
        status.latestActivityKeyDataTimestamp = activityData.getKeyData().getLatestActivityKeyChangeTimestamp();

        status.latestControllerChatTimestamp = activityData.getChatData().getLatestControllerChatTimestamp();
        status.latestClanChatTimestamp = activityData.getChatData().getLatestClanChatTimestamp();
        status.latestActivityChatTimestamp = activityData.getChatData().getLatestActivityChatTimestamp();

        // Stays null when the state stack is empty; the chain below reports that case as STARTED,
        // the same as StartState.
        String currentState = null;

        if (!activityData.getStateStack().isEmpty()) {
            currentState = activityData.getStateStack().peek();
        }

        // Note: null if there is no status to submit
        TeamStatus ts = null;

        // States are matched by the simple class name stored on the stack, so renaming a state
        // class silently sends it to the final else branch.
        if (OutOfActivityZoneState.class.getSimpleName().equals(currentState)) {
            ts = TeamStatus.OutOfGameArea;
        } else if (currentState == null || StartState.class.getSimpleName().equals(currentState)) {
            ts = TeamStatus.Started;
        } else if (TravellingToStartAreaState.class.getSimpleName().equals(currentState)) {
            ts = TeamStatus.OnWayToStartArea;
        } else if (WaitingForLaunchState.class.getSimpleName().equals(currentState)) {
            ts = TeamStatus.WaitingForLaunch;
        } else if (TravellingToCheckpointState.class.getSimpleName().equals(currentState) || SelectingNextTargetState.class.getSimpleName().equals(currentState)) {
            // Selecting the next target also counts as being on the way to a checkpoint
            ts = TeamStatus.OnWayToCheckpoint;
            // Without a target checkpoint, nextCheckPointId keeps its default of null while the
            // status is still ON_WAY_TO_CHECKPOINT.
            if (activityData.getTargetCheckpoint() != null) {
                status.nextCheckPointId = activityData.getTargetCheckpoint().getId();
            }
        } else if (CheckpointState.class.getSimpleName().equals(currentState)) {
            ts = TeamStatus.OnCheckpoint;
        } else if (TravellingToFinishAreaState.class.getSimpleName().equals(currentState)) {
            ts = TeamStatus.OnWayToFinishArea;
        } else if (FinishState.class.getSimpleName().equals(currentState)) {
            ts = TeamStatus.Finished;
        } else if (OnDemandTaskState.class.getSimpleName().equals(currentState)) {
            ts = TeamStatus.OnOnDemandTask;
        } else {
            // An unmatched state only logs; status stays null and the report is still returned
            // with its other fields filled.
            Log.e("GoTeam", "!!! STATUS UPDATE STATE NOT IMPLEMENTED FOR STATE " + currentState + " !!!");
        }

        // Guards the lookup so an unknown state leaves status null instead of calling get() on a
        // null enum value.
        if (ts != null) {
            status.status = ts.get();
        }

        return status;
    }

    /**
     * Builds the report sent before the team has joined: position (0, 0), zero counters and
     * timestamps, and status NOT_JOINED.
     */
    public static StatusUpdate startActivityStatusUpdate() {
        return StatusUpdate.startActivityStatusUpdate(0, 0);
    }

    private static StatusUpdate startActivityStatusUpdate(double latitude,
                                                          double longitude) {
        StatusUpdate status = new StatusUpdate();

        status.latitude = latitude;
        status.longitude = longitude;

        status.timestamp = new Date().getTime();

        status.gameTime = 0;
        status.traveledDistance = 0;
        status.points = 0;

        status.status = TeamStatus.NotJoined.get();

        status.latestClanKeyDataTimestamp = 0;
        status.latestActivityKeyDataTimestamp = 0;

        status.latestControllerChatTimestamp = 0;
        status.latestClanChatTimestamp = 0;
        status.latestActivityChatTimestamp = 0;

        return status;
    }

    /**
     * Leaves out timestamp, gameTime, nextCheckPointId and all five key-data and chat timestamps,
     * so two reports that differ only in those fields count as equal. A null argument gives false,
     * and the same instance gives true.
     */
    public boolean isEqualIgnoreTime(StatusUpdate other) {
        boolean result = true;
        if (other == null) {
            result = false;
        } else if (other == this) {
            result = true;
        } else {
            // Coordinates are compared within 1e-8 degrees. For example, 60.17 and 60.170000005
            // differ by 5e-9 and match, while 60.17 and 60.1700001 differ by 1e-7 and do not.
            double limit = 0.00000001;
            result = Math.abs(this.latitude - other.latitude) < limit
                    && Math.abs(this.longitude - other.longitude) < limit
                    && this.traveledDistance == other.traveledDistance
                    && this.points == other.points
                    && (this.status == null ? other.status == null : this.status.equals(other.status));
        }
        return result;
    }

    /**
     * Maps each team status to the upper-case string sent to the backend; get() returns that
     * string, and the static get(String) does the reverse lookup.
     */
    enum TeamStatus {
        NotJoined("NOT_JOINED"), OnWayToStartArea("ON_WAY_TO_START_AREA"), WaitingForLaunch(
                "WAITING_FOR_LAUNCH"), Started("STARTED"), OnWayToCheckpoint(
                "ON_WAY_TO_CHECKPOINT"), OnWayToFinishArea(
                "ON_WAY_TO_FINISH_AREA"), WaitingForCheckpoint(
                "WAITING_FOR_CHECKPOINT"), OnCheckpoint("ON_CHECKPOINT"), Finished(
                "FINISHED"), OutOfGameArea("OUT_OF_GAME_AREA"), OnOnDemandTask(
                "ON_DEMAND_TASK"), OnDemandTasksLeft("ON_DEMANDS_LEFT");

        private String mValue;

        TeamStatus(String value) {
            mValue = value;
        }

        public String get() {
            return mValue;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose wire string
         * equals value. It returns null when nothing matches, including when value is null.
         */
        public static TeamStatus get(String value) {
            TeamStatus result = null;
            for (TeamStatus ts : TeamStatus.values()) {
                if (ts.get().equals(value)) {
                    result = ts;
                    break;
                }
            }
            return result;
        }
    }
}
