/*
 * A bean for a clan with a numeric id, a uuid, a display name and a key grant, filled and read
 * through its accessors by a JSON mapper.
 */
package fi.fennovo.goteam.client.models.backend;

import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;

/**
 * A clan of an activity. The uuid names the clan chat thread and the clan's key data.
 */
public class Clan {

    /**
     * The numeric id and the string uuid are kept independently; nothing here ties one to the
     * other.
     */
    private long id;
    private String uuid;
    private String name;
    private KeyGrant clanJoinKeys;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keys granted on joining the clan; may be null.
     */
    public KeyGrant getClanJoinKeys() {
        return clanJoinKeys;
    }

    public void setClanJoinKeys(KeyGrant clanJoinKeys) {
        this.clanJoinKeys = clanJoinKeys;
    }
}
