package fi.fennovo.goteam.client.models.backend.keys;

import java.util.ArrayList;
import java.util.List;

/**
 * A backup contains key instances and their counts.
 */
public class KeyBackup {
  private List<KeyInstance> instances;

  /**
   * Create new empty backup instance
   */
  public KeyBackup() {
    super();
    // Starts empty rather than null, so callers can iterate or add without a null check.
    instances = new ArrayList<>();
  }

  public List<KeyInstance> getInstances() {
    return instances;
  }

  public void setInstances(List<KeyInstance> instances) {
    this.instances = instances;
  }
}
