/*
 * A bean holding an optional theme id and the list of ServerGroup entries; both stay null when
 * absent.
 */
package fi.fennovo.goteam.client.models.backend.master;

import java.util.List;

/**
 * This app's entry in the master info: its theme and the server groups it offers.
 */
public class MobileApp {

    /**
     * Boxed Long, so having no theme is null rather than 0.
     */
    private Long themeId;
    private List<ServerGroup> serverGroups;

    public Long getThemeId() {
        return themeId;
    }

    public void setThemeId(Long themeId) {
        this.themeId = themeId;
    }

    public List<ServerGroup> getServerGroups() {
        return serverGroups;
    }

    public void setServerGroups(List<ServerGroup> serverGroups) {
        this.serverGroups = serverGroups;
    }
}
