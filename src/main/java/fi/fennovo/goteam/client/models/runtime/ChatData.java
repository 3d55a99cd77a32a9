/*
 * Holds the client's chat state for three chats (controller, clan and activity): a queue of
 * messages waiting to be sent, one MessageThread per chat, a latest timestamp and a latest read
 * timestamp per chat, and the selected chat type. The class has no behaviour beyond bean getters
 * and setters, and its no-argument constructor lets Jackson rebuild it from saved data. Nothing
 * here compares or orders the paired timestamps, so callers must keep them consistent.
 */
package fi.fennovo.goteam.client.models.runtime;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import fi.fennovo.goteam.client.models.backend.messaging.Message;
import fi.fennovo.goteam.client.models.backend.messaging.MessageThread;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChatData {
    /**
     * The declared type AbstractQueue is abstract, so Jackson needs this hint to know which
     * concrete queue and element class to create. ConcurrentLinkedQueue lets several threads add
     * and poll messages without external locking.
     */
    @JsonDeserialize(as = ConcurrentLinkedQueue.class, contentAs=Message.class)
    private AbstractQueue<Message> messagesSendQueue = new ConcurrentLinkedQueue<Message>();

    /**
     * All three threads are created eagerly, so the getters return non-null values unless a setter
     * has been given null.
     */
    private MessageThread controllerChatMessageThread = new MessageThread();
    private MessageThread clanChatMessageThread = new MessageThread();
    private MessageThread activityChatMessageThread = new MessageThread();
    /**
     * All six timestamps start at 0 until set, and the class never derives one from another.
     */
    private long latestControllerChatTimestamp;
    private long latestClanChatTimestamp;
    private long latestActivityChatTimestamp;
    private long latestControllerChatReadTimestamp;
    private long latestClanChatReadTimestamp;
    private long latestActivityChatReadTimestamp;
    /**
     * Stays null until setChatType is called, because no default is assigned.
     */
    private Message.ChatType chatType;

    public ChatData() {
    }

    public AbstractQueue<Message> getMessagesSendQueue() {
        return messagesSendQueue;
    }

    /**
     * Replaces the queue object itself, so anyone still holding the old reference keeps adding to
     * a queue this object no longer returns.
     */
    public void setMessagesSendQueue(AbstractQueue<Message> messagesSendQueue) {
        this.messagesSendQueue = messagesSendQueue;
    }

    public MessageThread getControllerChatMessageThread() {
        return controllerChatMessageThread;
    }

    public void setControllerChatMessageThread(MessageThread controllerChatMessageThread) {
        this.controllerChatMessageThread = controllerChatMessageThread;
    }

    public MessageThread getClanChatMessageThread() {
        return clanChatMessageThread;
    }

    public void setClanChatMessageThread(MessageThread clanChatMessageThread) {
        this.clanChatMessageThread = clanChatMessageThread;
    }

    public MessageThread getActivityChatMessageThread() {
        return activityChatMessageThread;
    }

    public void setActivityChatMessageThread(MessageThread activityChatMessageThread) {
        this.activityChatMessageThread = activityChatMessageThread;
    }

    public long getLatestControllerChatTimestamp() {
        return latestControllerChatTimestamp;
    }

    public void setLatestControllerChatTimestamp(long latestControllerChatTimestamp) {
        this.latestControllerChatTimestamp = latestControllerChatTimestamp;
    }

    public long getLatestClanChatTimestamp() {
        return latestClanChatTimestamp;
    }

    public void setLatestClanChatTimestamp(long latestClanChatTimestamp) {
        this.latestClanChatTimestamp = latestClanChatTimestamp;
    }

    public long getLatestActivityChatTimestamp() {
        return latestActivityChatTimestamp;
    }

    public void setLatestActivityChatTimestamp(long latestActivityChatTimestamp) {
        this.latestActivityChatTimestamp = latestActivityChatTimestamp;
    }

    public long getLatestControllerChatReadTimestamp() {
        return latestControllerChatReadTimestamp;
    }

    public void setLatestControllerChatReadTimestamp(long latestControllerChatReadTimestamp) {
        this.latestControllerChatReadTimestamp = latestControllerChatReadTimestamp;
    }

    public long getLatestClanChatReadTimestamp() {
        return latestClanChatReadTimestamp;
    }

    public void setLatestClanChatReadTimestamp(long latestClanChatReadTimestamp) {
        this.latestClanChatReadTimestamp = latestClanChatReadTimestamp;
    }

    public long getLatestActivityChatReadTimestamp() {
        return latestActivityChatReadTimestamp;
    }

    public void setLatestActivityChatReadTimestamp(long latestActivityChatReadTimestamp) {
        this.latestActivityChatReadTimestamp = latestActivityChatReadTimestamp;
    }

    public Message.ChatType getChatType() {
        return chatType;
    }

    public void setChatType(Message.ChatType chatType) {
        this.chatType = chatType;
    }
}
