/*
 * A bean describing a key: its id, its name, an optional maximum count, and three time values in
 * milliseconds. Only hasMaxCount interprets a value; callers read the other fields raw.
 */
package fi.fennovo.goteam.client.models.backend.keys;

/**
 * A key definition. Times are epoch milliseconds; 0 means no limit.
 */
public class Key {

    private long id;
    private String name;
    /**
     * Boxed so a missing maximum is null. hasMaxCount treats null, 0 and negatives alike; for
     * example, a maxCount of -1 gives false.
     */
    private Integer maxCount;
    private long expiresUtc;
    /**
     * A length of time rather than an epoch time, unlike the fields on either side of it.
     */
    private long lifetimeMs;
    private long becomesValidUtc;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * A missing or non-positive maximum means no limit.
     */
    public boolean hasMaxCount() {
        return maxCount != null && maxCount > 0;
    }

    public long getExpiresUtc() {
        return expiresUtc;
    }

    public void setExpiresUtc(long expiresUtc) {
        this.expiresUtc = expiresUtc;
    }

    public long getLifetimeMs() {
        return lifetimeMs;
    }

    public void setLifetimeMs(long lifetimeMs) {
        this.lifetimeMs = lifetimeMs;
    }

    public long getBecomesValidUtc() {
        return becomesValidUtc;
    }

    public void setBecomesValidUtc(long becomesValidUtc) {
        this.becomesValidUtc = becomesValidUtc;
    }
}
