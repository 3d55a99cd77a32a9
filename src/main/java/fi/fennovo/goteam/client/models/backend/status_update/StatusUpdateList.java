/*
 * Wraps a list of StatusUpdate objects in one field, so the list serialises as an object holding a
 * statusUpdates array.
 */
package fi.fennovo.goteam.client.models.backend.status_update;

import java.util.List;

/**
 * Request body carrying queued status updates.
 */
public class StatusUpdateList {

    private List<StatusUpdate> statusUpdates;

    public StatusUpdateList() {
    }

    /**
     * Stores the given list itself, so later changes to it show up in the body.
     */
    public StatusUpdateList(List<StatusUpdate> statusUpdates) {
        this.statusUpdates = statusUpdates;
    }

    public List<StatusUpdate> getStatusUpdates() {
        return statusUpdates;
    }

    public void setStatusUpdates(List<StatusUpdate> statusUpdates) {
        this.statusUpdates = statusUpdates;
    }
}
