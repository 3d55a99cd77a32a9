/*
 * Models one activity server from the backend: id, name, URL, online flag, version info and the
 * activities it runs. The two version checks feed canClientJoin, and both rely on
 * compareVersionNumbers, which ServiceProvider_DEPRECATED also calls.
 */
package fi.fennovo.goteam.client.models.backend.master;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.fennovo.goteam.client.Config;
import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;

import java.util.ArrayList;
import java.util.List;

public class ActivityServer {

    private long id;
    private String name;
    private String url;
    private boolean online;
    private ServerVersionInfo versionInfo;

    /**
     * May be null until set; activityById iterates over it, and MasterInfo calls contains on it.
     */
    private List<ActivityDescription> runningActivities;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public ServerVersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(ServerVersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public List<ActivityDescription> getRunningActivities() {
        return runningActivities;
    }

    public void setRunningActivities(List<ActivityDescription> runningActivities) {
        this.runningActivities = runningActivities;
    }

    /**
     * The copy gets a new empty list, so it carries no running activities, and adding to its list
     * leaves this server's list untouched.
     */
    @JsonIgnore
    public ActivityServer shallowCopy() {
        ActivityServer result = Helpers.clone(this);
        result.setRunningActivities(new ArrayList<ActivityDescription>());
        return result;
    }

    @JsonIgnore
    public boolean canClientJoin() {
       return isClientNewEnoughForServer() &&
               isServerNewEnoughForClient();
    }

    /**
     * True only when a minimum client version is present and the client's own version is at least
     * that minimum, e.g. 2.1 against 2.0.5 compares as 1.
     */
    @JsonIgnore
    public boolean isClientNewEnoughForServer() {
        return versionInfo != null &&
                versionInfo.getMinClientVersion() != null &&
                compareVersionNumbers(Config.CLIENT_VERSION, versionInfo.getMinClientVersion())
                        >= 0;
    }

    /**
     * Arguments run the other way from the client check: the server's version must be at or above
     * the client's configured minimum, so a result of 0 or less passes.
     */
    @JsonIgnore
    public boolean isServerNewEnoughForClient() {
        return versionInfo != null &&
                versionInfo.getServerVersion() != null &&
                compareVersionNumbers(Config.SERVER_VERSION_MIN, versionInfo.getServerVersion())
                        <= 0;
    }

    /**
     * Returns the first activity with a matching id, or null.
     */
    @JsonIgnore
    public ActivityDescription activityById(long activityId) {
        for(ActivityDescription activity : runningActivities) {
            if(activity.getId() == activityId) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Returns -1, 0 or 1 as oldVersion is lower, equal or higher. Missing trailing components
     * count as zero, so 1.4 equals 1.4.0.
     */
    @JsonIgnore
    public static int compareVersionNumbers(String oldVersion, String newVersion) {
        // Assuming both parameters are like this `1.4.2whatever-beta.1`:
        final String regex = "[^0-9\\.]";
        final int limit = 2;
        // Clean off crap after the release number:
        String[] old = oldVersion.split(regex, limit)[0].split("\\.");
        String[] ne = newVersion.split(regex, limit)[0].split("\\.");

        for (int i = 0; i < old.length && i < ne.length; i++) {
            // Components compare as numbers, not text, so 1.10 against 1.9 returns 1.
            int result = Double.compare(Integer.parseInt(old[i]), Integer.parseInt(ne[i]));
            if (result != 0)
                return result;
        }
        // Extra non-zero components make a version greater, e.g. '4.0' < '4.0.1'
        for (int i = old.length; i < ne.length; i++) {
            if (Integer.parseInt(ne[i]) != 0)
                return -1;
        }
        for (int i = ne.length; i < old.length; i++)
            if (Integer.parseInt(old[i]) != 0)
                return 1;
        return 0;
    }
}
