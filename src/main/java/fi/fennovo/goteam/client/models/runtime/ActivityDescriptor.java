/*
 * Bundles an activity description with the server and server group it belongs to, a team name, a
 * local status and a clan. It implements Descriptive and KeyRequirement by delegating id, name,
 * description, passcode, incognito flag and key fields to the wrapped ActivityDescription. Those
 * delegating getters are @JsonIgnore because the activity itself is serialized. The full
 * constructor refuses a description whose required key ids are not all present in its required key
 * map, and it stores the results of shallowCopy() for server and group. A no-arg constructor plus
 * private @JsonSetter setters let Jackson rebuild an instance.
 */
package fi.fennovo.goteam.client.models.runtime;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import fi.fennovo.goteam.client.keys.KeyRequirement;
import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.protocols.Descriptive;

import java.util.List;
import java.util.Map;

/**
 * Descriptive for a whole activity including all descriptive information.
 */
public class ActivityDescriptor implements Descriptive, KeyRequirement {

    private Clan clan;
    private ActivityDescription activity;
    private ActivityServer server;
    private ServerGroup group;
    private String teamName;
    private ActivityData.ActivityStatus activityStatus;

    /**
     * Leaves every field null, so the delegating getters need setActivity to have run first.
     */
    public ActivityDescriptor() { }

    public ActivityDescriptor(ActivityDescription activity, ActivityServer server, ServerGroup group) {
        // Chains to the full constructor with a null team name and, through the next constructor,
        // the Preloaded status.
        this(activity, server, group, null);
    }

    public ActivityDescriptor(ActivityDescription activity, ActivityServer server, ServerGroup group, String teamName) {
        this(activity, server, group, teamName, ActivityData.ActivityStatus.Preloaded);
    }

    public ActivityDescriptor(ActivityDescription activity, ActivityServer server, ServerGroup group, String teamName, ActivityData.ActivityStatus activityStatus) {
        // A null or empty id list skips the check. Otherwise every id must be a key in
        // getRequiredKeys(): for ids [3, 7] with only key 3 loaded, it throws
        // IllegalStateException. Call setRequiredKeys on the description before construction.
        if (activity.getRequiredKeyIds() != null && !activity.getRequiredKeyIds().isEmpty()) {
            for (Long id : activity.getRequiredKeyIds()) {
                if (!activity.getRequiredKeys().containsKey(id)) {
                    throw new IllegalStateException("required keys must be set for an ActivityDescription before creating an ActivityDescriptor");
                }
            }
        }

        this.activity = activity;
        // Server and group must be non-null here. The descriptor keeps the values their
        // shallowCopy() returns, not the passed instances.
        this.server = server.shallowCopy();
        this.group = group.shallowCopy();
        // The clan is not set by any constructor, so it stays null until setClan is called.
        this.teamName = teamName;

        this.activityStatus = activityStatus;
    }

    public ActivityDescription getActivity() {
        return activity;
    }

    @JsonSetter
    private void setActivity(ActivityDescription activity) {
        this.activity = activity;
    }

    public ActivityServer getServer() {
        return server;
    }

    @JsonSetter
    private void setServer(ActivityServer server) {
        this.server = server;
    }

    public ServerGroup getGroup() {
        return group;
    }

    @JsonSetter
    private void setGroup(ServerGroup group) {
        this.group = group;
    }

    public ActivityData.ActivityStatus getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(ActivityData.ActivityStatus activityStatus) {
        this.activityStatus = activityStatus;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public Clan getClan() {
        return clan;
    }

    public void setClan(Clan clan) {
        this.clan = clan;
    }

    @Override
    @JsonIgnore
    public long getId() {
        return this.activity.getId();
    }

    @Override
    @JsonIgnore
    public String getName() {
        return this.activity.getName();
    }

    @Override
    @JsonIgnore
    public String getDescription() {
        return this.activity.getDescription();
    }

    @Override
    @JsonIgnore
    public String getPasscode() {
        return this.activity.getPasscode();
    }

    @Override
    @JsonIgnore
    public String getRequiredKeyExpression() {
        return this.activity.getRequiredKeyExpression();
    }

    @Override
    @JsonIgnore
    public List<Long> getRequiredKeyIds() {
        return this.activity.getRequiredKeyIds();
    }

    @Override
    @JsonIgnore
    public Map<Long, Key> getRequiredKeys() {
        return this.activity.getRequiredKeys();
    }

    @Override
    @JsonIgnore
    public void setRequiredKeys(Map<Long, Key> requiredKeys) {
        this.activity.setRequiredKeys(requiredKeys);
    }

    @Override
    @JsonIgnore
    public boolean getIncognito() {
        return this.activity.getIncognito();
    }

    @Override
    @JsonIgnore
    public String getSpendKeyExpression() {
        return activity.getSpendKeyExpression();
    }

}
