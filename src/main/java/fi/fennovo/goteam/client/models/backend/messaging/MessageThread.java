/*
 * A bean around one mutable message list that callers get and change directly.
 */
package fi.fennovo.goteam.client.models.backend.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one chat, oldest first. Never null, also before the first fetch.
 */
public class MessageThread {

    private List<Message> messages = new ArrayList<Message>();

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        // A JSON null, for example {"messages":null}, is stored as an empty list.
        this.messages = messages != null ? messages : new ArrayList<Message>();
    }
}
