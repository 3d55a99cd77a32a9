/*
 * A bean pairing a team's numeric id with its display name, filled from a JSON response through
 * the accessors.
 */
package fi.fennovo.goteam.client.models.backend;

/**
 * The team this device plays as, as returned by the join request.
 */
public class Team {

    private long teamId;
    private String name;

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
