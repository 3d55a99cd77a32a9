/*
 * Event whose payload is one Message.ChatType value, stored by PayloadAbstractEvent and read with
 * getObject().
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.messaging.Message;

public class UpdateChatEvent extends PayloadAbstractEvent<Message.ChatType> {
	public UpdateChatEvent(Message.ChatType object) {
		super(object);
	}
}
