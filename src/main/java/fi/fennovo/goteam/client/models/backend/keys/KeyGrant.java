/*
 * Describes a grant of keys: a type, display text, a dialog flag, the Key objects, and a count per
 * key id. Counts are stored under the id as a decimal string. They come from a KeyBackup, from a
 * plain id-to-count map, or from JSON. keyIds, countForKeyWithId and grantsInfiniteCount read them
 * back by numeric id.
 */
package fi.fennovo.goteam.client.models.backend.keys;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class KeyGrant {
  /**
   * Because 0 marks an infinite grant, a stored count of 0 can never mean zero keys.
   */
  private static final int InfiniteGrantCount = 0;

  private Type type;
  private String description;
  private String descriptionPictureUrl;
  private int pointLimit;
  /**
   * Each new object gets a fresh random uuid, which setUuid replaces.
   */
  private String uuid = UUID.randomUUID().toString();
  private boolean showKeyGrantDialog = true;
  /**
   * Keys are strings because JSON object keys are strings; lookups convert with String.valueOf and
   * Long.valueOf.
   */
  private Map<String, Integer> keyCounts = new HashMap<>();
  private List<Key> keys = new ArrayList<>();

  public KeyGrant() {
    super();
  }

  /**
   * For an instance with key id 7: if the infinite flag is set, "7" maps to 0; otherwise it maps
   * to its count, for example 3. The type becomes Backup and the dialog flag is false.
   */
  public KeyGrant(KeyBackup backup) {
    List<Key> keys = new ArrayList<>();

    for (KeyInstance instance : backup.getInstances()) {
      String keyId = String.valueOf(instance.getKeyId());
      // Collected in a local list that setKeys installs in place of the field's empty list.
      keys.add(instance.getKey());

      if (instance.isInfiniteCount()) {
        keyCounts.put(keyId, InfiniteGrantCount);
      } else {
        keyCounts.put(keyId, instance.getCount());
      }
    }

    setType(Type.Backup);
    setKeys(keys);
    setShowKeyGrantDialog(false);
  }

  /**
   * Copies only the counts; the type stays null, the key list stays empty and the dialog flag
   * stays true. An input count of 0 will read back as infinite.
   */
  public KeyGrant(Map<Long, Integer> keyCountsIn) {
    for (Long keyId : keyCountsIn.keySet()) {
      keyCounts.put(keyId.toString(), keyCountsIn.get(keyId));
    }
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescriptionPictureUrl() {
    return descriptionPictureUrl;
  }

  public void setDescriptionPictureUrl(String descriptionPictureUrl) {
    this.descriptionPictureUrl = descriptionPictureUrl;
  }

  public int getPointLimit() {
    return pointLimit;
  }

  public void setPointLimit(int pointLimit) {
    this.pointLimit = pointLimit;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public List<Key> getKeys() {
    return keys;
  }

  public void setKeys(List<Key> keys) {
    this.keys = keys;
  }

  public boolean getShowKeyGrantDialog() {
    return showKeyGrantDialog;
  }

  public void setShowKeyGrantDialog(boolean showKeyGrantDialog) {
    this.showKeyGrantDialog = showKeyGrantDialog;
  }

  /**
   * Private, but annotated so that Jackson reads and writes the counts in JSON while Java callers
   * go through the id-based methods.
   */
  @JsonProperty
  private Map<String, Integer> getKeyCounts() {
    return keyCounts;
  }

  @JsonProperty
  private void setKeyCounts(Map<String, Integer> keyCounts) {
    this.keyCounts = keyCounts;
  }

  /**
   * Order follows the map's iteration order; a key that is not a decimal number makes Long.valueOf
   * throw.
   */
  public List<Long> keyIds() {
    List<Long> keyIds = new ArrayList<>();
    for (String keyId : keyCounts.keySet()) {
      keyIds.add(Long.valueOf(keyId));
    }
    return keyIds;
  }

  /**
   * With counts {"5": 3}, id 5 gives 3. A result of 0 means infinite, not none, so check
   * grantsInfiniteCount to tell them apart.
   */
  public int countForKeyWithId(long keyId) {
    String keyIdStr = String.valueOf(keyId);
    Integer count = keyCounts.get(keyIdStr);

    assert count != null;

    return count;
  }

  public boolean grantsInfiniteCount(long keyId) {
    String keyIdStr = String.valueOf(keyId);
    Integer count = keyCounts.get(keyIdStr);

    assert count != null;

    // Make sure that you don't ever define infinite grant count as anything but zero.

    return count.intValue() == InfiniteGrantCount;
  }

  public enum Type {
    InAppPurchase,
    Arrival,
    Finished,
    PointLimit,
    Controller,
    Backup,
    ClanJoin
  }
}
