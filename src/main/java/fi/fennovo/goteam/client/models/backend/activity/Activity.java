/*
 * A bean with a numeric id, a uuid, a name and the ActivityTemplate it plays. Each field is set on
 * its own, and any left unset stays at its default, so the template may be null.
 */
package fi.fennovo.goteam.client.models.backend.activity;

/**
 * A running game of an activity server: its id and uuid, with the template it plays.
 */
public class Activity {

    /**
     * The id and the uuid are separate identifiers kept side by side.
     */
    private long id;
    private String uuid;
    private String name;
    private ActivityTemplate template;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Names the activity chat thread and the activity's key data.
     */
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

    public ActivityTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ActivityTemplate template) {
        this.template = template;
    }
}
