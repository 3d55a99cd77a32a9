/*
 * Plain data holder for a team join: a name, a UUID string, a status update and a clan id. The
 * no-argument constructor leaves every field null, so each one must be set through its setter
 * before it is read.
 */
package fi.fennovo.goteam.client.models.backend;

import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdate;

public class TeamJoin {
    private String name;
    private String uuid;
    private StatusUpdate status;
    private Long clanId;

    public TeamJoin() {
    }

    /**
     * Stores the four arguments as given, with no validation, so any of them may be null.
     */
    public TeamJoin(String name, String uuid, StatusUpdate status, Long clanId) {
        this.name = name;
        this.uuid = uuid;
        this.status = status;
        this.clanId = clanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public StatusUpdate getStatus() {
        return status;
    }

    public void setStatus(StatusUpdate status) {
        this.status = status;
    }

    public Long getClanId() {
        return clanId;
    }

    public void setClanId(Long clanId) {
        this.clanId = clanId;
    }
}
