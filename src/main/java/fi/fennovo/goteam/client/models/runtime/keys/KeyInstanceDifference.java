/*
 * Accumulates key instances by key id, merging a repeated id by adding counts unless the new
 * instance equals the stored one.
 */
package fi.fennovo.goteam.client.models.runtime.keys;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.models.backend.keys.KeyInstance;

import java.util.HashMap;
import java.util.Map;

public class KeyInstanceDifference {
    private Map<Long, KeyInstance> updates = new HashMap<Long, KeyInstance>();

    public Map<Long, KeyInstance> getUpdates() {
        return updates;
    }

    public void setUpdates(Map<Long, KeyInstance> updates) {
        this.updates = updates;
    }

    /**
     * Returns false only when an equal instance is already stored, so an equal repeat is not
     * counted again; every other case changes the map and returns true.
     */
    public boolean addUpdate(KeyInstance instance) {
        boolean managedToAdd;
        // If already existing and equal, do nothing
        if (updates.get(instance.getKeyId()) != null && updates.get(instance.getKeyId()).equals(instance)) {
            managedToAdd = false;
        } else {
            // If already existing, increase the count and overwrite the old
            if (updates.get(instance.getKeyId()) != null) {
                // The sum is made on a copy from Helpers.clone, not on the instance already held
                // in the map.
                KeyInstance old = Helpers.clone(updates.get(instance.getKeyId()));
                // Counts add, so a stored count of 2 plus an incoming 3 stores 5 under that key
                // id.
                old.setCount(old.getCount() + instance.getCount());
                updates.put(instance.getKeyId(), old);
            // Simply set it
            } else updates.put(instance.getKeyId(), instance);
            managedToAdd = true;
        }

        return managedToAdd;
    }
}
