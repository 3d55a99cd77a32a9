package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the chat is opened while in the controller chat tab and there are
 * unread messages in the controller chat.
 */
public class ControllerChatMessageReadEvent {
}
