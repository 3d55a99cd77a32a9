/*
 * Collects key ids into a set, with addUpdate reporting whether an id was new.
 */
package fi.fennovo.goteam.client.models.runtime.keys;

import java.util.HashSet;
import java.util.Set;

public class KeyIdDifference {
    private Set<Long> updates = new HashSet<Long>();

    public Set<Long> getUpdates() {
        return updates;
    }

    public void setUpdates(Set<Long> updates) {
        this.updates = updates;
    }

    /**
     * Returns false for an id already present, so adding 5 twice yields true and then false.
     */
    public boolean addUpdate(long id) {
        if (updates.contains(id)) return false;
        updates.add(id);
        return true;
    }
}
