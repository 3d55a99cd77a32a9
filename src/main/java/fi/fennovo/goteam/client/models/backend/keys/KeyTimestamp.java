/*
 * A bean holding one long timestamp behind a plain getter and setter.
 */
package fi.fennovo.goteam.client.models.backend.keys;

/**
 * Server time of the latest key data change.
 */
public class KeyTimestamp {

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
