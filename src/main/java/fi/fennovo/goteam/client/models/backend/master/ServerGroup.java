/*
 * A bean for a server group that also meets Descriptive through its id, name, description,
 * passcode and incognito getters. It carries optional coordinates and theme, a visibility flag,
 * its ActivityServer list and legacy QR code URLs. shallowCopy clones the whole object with
 * Helpers.clone and then swaps in an empty server list. It is hidden from JSON so a mapper does
 * not treat it as a property.
 */
package fi.fennovo.goteam.client.models.backend.master;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.protocols.Descriptive;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of activity servers shown as one choice in the app. Coordinates are null when the group
 * has no location.
 */
public class ServerGroup implements Descriptive {

    private long id;
    private String name;
    private String description;
    private String passcode;
    private boolean incognito;
    /**
     * Boxed Double, so a group without a location keeps null here and in longitude; callers must
     * check before unboxing.
     */
    private Double latitude;
    private Double longitude;
    private Long themeId;
    /**
     * Defaults to true, so a group whose JSON omits the flag is shown.
     */
    private boolean visibleInMobileApp = true;
    /**
     * Starts empty, so getActivityServers is non-null on a fresh object unless the setter later
     * stores null.
     */
    private List<ActivityServer> activityServers = new ArrayList<ActivityServer>();
    /**
     * Has no initialiser, so this list stays null until it is set.
     */
    private List<String> legacyQrCodeServerUrls;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    @Override
    public boolean getIncognito() {
        return incognito;
    }

    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Long getThemeId() {
        return themeId;
    }

    public void setThemeId(Long themeId) {
        this.themeId = themeId;
    }

    public boolean getVisibleInMobileApp() {
        return visibleInMobileApp;
    }

    public void setVisibleInMobileApp(boolean visibleInMobileApp) {
        this.visibleInMobileApp = visibleInMobileApp;
    }

    public List<ActivityServer> getActivityServers() {
        return activityServers;
    }

    public void setActivityServers(List<ActivityServer> activityServers) {
        this.activityServers = activityServers;
    }

    public List<String> getLegacyQrCodeServerUrls() {
        return legacyQrCodeServerUrls;
    }

    public void setLegacyQrCodeServerUrls(List<String> legacyQrCodeServerUrls) {
        this.legacyQrCodeServerUrls = legacyQrCodeServerUrls;
    }

    /**
     * A copy without the activity servers, as ActivityServer.shallowCopy drops its activities.
     */
    @JsonIgnore
    public ServerGroup shallowCopy() {
        ServerGroup result = Helpers.clone(this);
        // A new list is set rather than the clone's list being cleared, so the original's servers
        // stay untouched even if the clone shares the list reference.
        result.setActivityServers(new ArrayList<ActivityServer>());
        return result;
    }
}
