/*
 * A bean tying a team id and a team name to a GeoCoordinate and an organizer flag.
 */
package fi.fennovo.goteam.client.models.backend;

/**
 * The latest known position of one team.
 */
public class TeamPosition {

    private long teamId;
    private String teamName;
    private GeoCoordinate position;
    private boolean isOrganizer;

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public GeoCoordinate getPosition() {
        return position;
    }

    public void setPosition(GeoCoordinate position) {
        this.position = position;
    }

    /**
     * Because the getter is named getIsOrganizer, bean-property tools see the property as
     * isOrganizer rather than organizer.
     */
    public boolean getIsOrganizer() {
        return isOrganizer;
    }

    public void setIsOrganizer(boolean isOrganizer) {
        this.isOrganizer = isOrganizer;
    }
}
