/*
 * A bean holding one long timestamp behind a plain getter and setter.
 */
package fi.fennovo.goteam.client.models.backend.messaging;

/**
 * Server time of a stored chat message.
 */
public class ChatTimestamp {

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
