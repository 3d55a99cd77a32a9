/*
 * Collects key instances for a sync update, each with its Key object cleared so that only ids and
 * counts are carried. The entries come either from a whole id-to-instance map or from the ids
 * listed in a KeyIdDifference.
 */
package fi.fennovo.goteam.client.models.backend.keys;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.models.runtime.keys.KeyIdDifference;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KeyDifference {
  private Set<KeyInstance> updates;
  private long timestamp;

  public KeyDifference() {
    updates = new HashSet<>();
  }

  /**
   * setKey(null) is applied to the object that Helpers.clone returns, not to the map's entry. The
   * timestamp is set only inside the loop, so an empty map leaves it at 0.
   */
  public KeyDifference(Map<Long, KeyInstance> instances) {
    updates = new HashSet<>();
    for (KeyInstance i : instances.values()) {
      KeyInstance instance = Helpers.clone(i);
      instance.setKey(null);
      updates.add(instance);
      timestamp = System.currentTimeMillis();
    }
  }

  /**
   * Every id in diff.getUpdates must be present in instances. The timestamp stays 0 unless
   * setTimestamp is called.
   */
  public KeyDifference(Map<Long, KeyInstance> instances, KeyIdDifference diff) {
    updates = new HashSet<>();

    for (Long keyId : diff.getUpdates()) {
      KeyInstance instance = Helpers.clone(instances.get(keyId));
      instance.setKey(null);
      updates.add(instance);
    }
  }

  public Set<KeyInstance> getUpdates() {
    return updates;
  }

  public void setUpdates(Set<KeyInstance> updates) {
    this.updates = updates;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
}
