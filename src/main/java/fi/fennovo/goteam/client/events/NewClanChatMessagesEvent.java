package fi.fennovo.goteam.client.events;

/**
 * This event is fired when one or more new messages are fetched from the server.
 */
public class NewClanChatMessagesEvent {
}
