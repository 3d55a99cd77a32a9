/*
 * Holds the team and clan that the activity and chat engines read and update.
 */
package fi.fennovo.goteam.client.models.runtime.backend;

import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.Team;

/**
 * Backend state shared by the activity and chat engines. A null team means not joined yet.
 */
public class ActivityNetworkEngineModel {

    private Team team;
    /**
     * Set independently of team; nothing here keeps the two consistent.
     */
    private Clan clan;

    public ActivityNetworkEngineModel() {
    }

    public Team getTeam() {
        return team;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public Clan getClan() {
        return clan;
    }

    public void setClan(Clan clan) {
        this.clan = clan;
    }
}
