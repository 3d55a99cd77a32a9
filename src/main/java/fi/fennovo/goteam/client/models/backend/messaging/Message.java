/*
 * A chat message bean tagged with one of three chat types. The two-argument constructor prepares
 * an outgoing message with its creation time and leaves the team and sender fields at 0 and null.
 * The no-argument constructor lets a JSON mapper build received messages.
 */
package fi.fennovo.goteam.client.models.backend.messaging;

/**
 * One chat message. The sender fields are filled in by the chat engine just before sending.
 */
public class Message {

    public enum ChatType {
        CONTROLLER,
        CLAN,
        ACTIVITY
    }

    private long teamId;
    private long senderId;
    private String senderName;
    private String message;
    /**
     * Epoch milliseconds from System.currentTimeMillis when the message is built for sending;
     * otherwise it holds whatever the mapper supplies.
     */
    private long createTime;
    /**
     * Null on a message built with the no-argument constructor until it is set.
     */
    private ChatType chatType;

    public Message() {
    }

    /**
     * A new message to send, stamped with the current time.
     */
    public Message(ChatType chatType, String message) {
        this.chatType = chatType;
        this.message = message;
        this.createTime = System.currentTimeMillis();
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }
}
