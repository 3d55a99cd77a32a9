/*
 * Holds what the master backend reports: an id, service URLs in a MasterConfig, and a MobileApp
 * whose server groups contain the activity servers. Each lookup walks the groups and their servers
 * in list order and returns the first match or null. Every lookup reads mobileApp without a null
 * check, so it must be set first.
 */
package fi.fennovo.goteam.client.models.backend.master;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.runtime.SelectActivityQRCode;

import java.util.List;

public class MasterInfo {

    public boolean getIsFromCache() {
        return isFromCache;
    }

    public void setIsFromCache(boolean isFromCache) {
        this.isFromCache = isFromCache;
    }

    /**
     * Defaults to false and changes only through setIsFromCache.
     */
    private boolean isFromCache = false;

    private long id;
    private MobileApp mobileApp;
    private MasterConfig config;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public MobileApp getMobileApp() {
        return mobileApp;
    }

    public void setMobileApp(MobileApp mobileApp) {
        this.mobileApp = mobileApp;
    }

    public MasterConfig getConfig() {
        return config;
    }

    public void setConfig(MasterConfig config) {
        this.config = config;
    }

    @JsonIgnore
    public ServerGroup serverGroupById(long groupId) {
        List<ServerGroup> groups = mobileApp.getServerGroups();
        for(ServerGroup group : groups) {
            if(group.getId() == groupId)
                return group;
        }
        return null;
    }

    /**
     * Groups and their servers are searched in list order. The first server the QR code accepts, or
     * that runs the code's activity (a URL code matched through a group's legacy URLs names no
     * server), is returned, or null.
     */
    @JsonIgnore
    public ActivityServer activityServerForQrCode(SelectActivityQRCode qrCode) {
        // Found once before the loops, then matched by equality against each server's running
        // activities.
        ActivityDescription activity = qrCode.findActivityFromInfo(this);
        for(ServerGroup group : getMobileApp().getServerGroups()) {
            // A Long server info restricts the search to the group with that id. Any other kind of
            // server info lets every group through.
            if(qrCode.getServerInfo() instanceof Long && !qrCode.getServerInfo().equals(group.getId()))
                continue;
            for(ActivityServer server : group.getActivityServers()) {
                if(qrCode.testActivityServer(server) || server.getRunningActivities().contains(activity))
                    return server;
            }
        }
        return null;
    }

    @JsonIgnore
    public ServerGroup serverGroupForServer(ActivityServer clickedActivityServer) {
        for(ServerGroup group : getMobileApp().getServerGroups()) {
            for(ActivityServer server : group.getActivityServers()) {
                // Matches by id rather than by reference, so a copy such as one made by
                // shallowCopy still finds its group.
                if(server.getId() == clickedActivityServer.getId()) {
                    return group;
                }
            }
        }
        return null;
    }

    @JsonIgnore
    public ActivityServer activityServerById(long activityServerId) {
        for(ServerGroup group : getMobileApp().getServerGroups()) {
            for(ActivityServer server : group.getActivityServers()) {
                if(activityServerId == server.getId())
                    return server;
            }
        }
        return null;
    }
}
