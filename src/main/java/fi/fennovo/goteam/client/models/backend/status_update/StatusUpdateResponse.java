/*
 * Holds the backend's reply to a status report: ranking among the teams, a point adjustment,
 * whether the game has ended or the team is still in it, whether new messages are waiting, a count
 * of controller key grants, and the latest key-data and chat timestamps. Jackson fills it through
 * the setters, and the @JsonIgnore accessors give inverted or renamed views without adding JSON
 * properties.
 */
package fi.fennovo.goteam.client.models.backend.status_update;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StatusUpdateResponse {
    private int ranking;
    private int pointAdjustment;
    private int numberOfTeams;
    private boolean hasGameEnded;
    /**
     * A missing JSON value leaves this at false, and isTeamKickedOut then reports true.
     */
    private boolean teamInGame;

    /**
     * The JSON property is "newMessages", but it is stored and exposed in Java as unseenMessages.
     */
    @JsonProperty("newMessages")
    private boolean unseenMessages;

    private int numControllerKeyGrants;

    /**
     * These mirror the same-named timestamps in StatusUpdate and hold the backend's newest change
     * times for comparison.
     */
    private long latestClanKeyDataTimestamp;
    private long latestActivityKeyDataTimestamp;
    private long latestControllerChatTimestamp;
    private long latestClanChatTimestamp;
    private long latestActivityChatTimestamp;

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public int getPointAdjustment() {
        return pointAdjustment;
    }

    public void setPointAdjustment(int pointAdjustment) {
        this.pointAdjustment = pointAdjustment;
    }

    public int getNumberOfTeams() {
        return numberOfTeams;
    }

    public void setNumberOfTeams(int numberOfTeams) {
        this.numberOfTeams = numberOfTeams;
    }

    public boolean getHasGameEnded() {
        return hasGameEnded;
    }

    @JsonIgnore
    public boolean hasActivityEnded() {
        return hasGameEnded;
    }

    public void setHasGameEnded(boolean hasGameEnded) {
        this.hasGameEnded = hasGameEnded;
    }

    public boolean getTeamInGame() {
        return teamInGame;
    }

    public void setTeamInGame(boolean teamInGame) {
        this.teamInGame = teamInGame;
    }

    /**
     * Returns the inverse of teamInGame and is ignored by Jackson, so it is never written as its
     * own property.
     */
    @JsonIgnore
    public boolean isTeamKickedOut() {
        return !teamInGame;
    }

    public boolean getUnseenMessages() {
        return unseenMessages;
    }

    public void setUnseenMessages(boolean unseenMessages) {
        this.unseenMessages = unseenMessages;
    }

    public int getNumControllerKeyGrants() {
        return numControllerKeyGrants;
    }

    public void setNumControllerKeyGrants(int numControllerKeyGrants) {
        this.numControllerKeyGrants = numControllerKeyGrants;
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
}
