package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.messaging.Message;

/**
 * Event that is sent after sending a message succeeds and the response is received from the server.
 * 
 */
public class MessageSentEvent extends PayloadAbstractEvent<Message> {
	
	/**
	 * Payload is the message given to the constructor, kept by reference.
	 */
	public MessageSentEvent(Message object) {
		super(object);
	}
	
}
