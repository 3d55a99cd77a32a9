package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the chat is opened and at least one message in the activity or clan chat
 * was unread.
 */
public class OtherChatMessageReadEvent {
}
