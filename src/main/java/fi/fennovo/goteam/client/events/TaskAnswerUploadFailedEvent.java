/*
 * Event carrying a NetworkError payload, stored by PayloadAbstractEvent and read with getObject().
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.network.NetworkError;

public class TaskAnswerUploadFailedEvent extends PayloadAbstractEvent<NetworkError> {
	public TaskAnswerUploadFailedEvent(NetworkError object) {
		super(object);
	}
}
