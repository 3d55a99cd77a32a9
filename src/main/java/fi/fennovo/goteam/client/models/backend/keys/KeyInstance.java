/*
 * Records one device's holding of a key: key id, optional Key object, count, grant time and uuid.
 * An infinite flag overrides the stored count in both the getter and the setter.
 */
package fi.fennovo.goteam.client.models.backend.keys;

import fi.fennovo.goteam.client.utilities.DeviceId;

public class KeyInstance {
  /**
   * Sentinel returned by getCount while the infinite flag is set.
   */
  public static final int InfiniteCount = Integer.MAX_VALUE;

  private long keyId;
  private String deviceId;
  private int count;
  private long grantTimeUtc;
  private Key key;
  private String uuid;
  private boolean infiniteCount;

  /**
   * Both constructors take the device id from DeviceId; setDeviceId overrides it.
   */
  public KeyInstance() {
    super();
    deviceId = DeviceId.deviceId();
  }

  /**
   * Copies the key's id and keeps the key itself; the count starts at 0 and the flag is off.
   */
  public KeyInstance(Key key) {
    super();
    deviceId = DeviceId.deviceId();
    keyId = key.getId();
    this.key = key;
  }

  public long getKeyId() {
    return keyId;
  }

  public void setKeyId(long keyId) {
    this.keyId = keyId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public Key getKey() {
    return key;
  }

  public void setKey(Key key) {
    this.key = key;
  }

  public long getGrantTimeUtc() {
    return grantTimeUtc;
  }

  public void setGrantTimeUtc(long grantTimeUtc) {
    this.grantTimeUtc = grantTimeUtc;
  }

  /**
   * Ignores the stored count while the flag is set.
   */
  public int getCount() {
    if (infiniteCount) {
      return InfiniteCount;
    }

    return count;
  }

  /**
   * Order matters. After setInfiniteCount(true) then setCount(5), the field holds MAX_VALUE, so
   * clearing the flag later still yields MAX_VALUE. After setCount(5) then setInfiniteCount(true),
   * clearing the flag yields 5 again.
   */
  public void setCount(int count) {
    if (infiniteCount) {
      this.count = InfiniteCount;
    } else {
      this.count = count;
    }
  }

  public boolean isInfiniteCount() {
    return infiniteCount;
  }

  public boolean getInfiniteCount() {
    return infiniteCount;
  }

  public void setInfiniteCount(boolean ifCount) {
    infiniteCount = ifCount;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }
}
