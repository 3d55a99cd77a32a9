package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.network.NetworkError;

/**
 * the event is posted when an attempt to carry out a status update failed.
 * 
 *
 */
public class StatusUpdateFailedEvent extends PayloadAbstractEvent<NetworkError> {

	/**
	 * Payload is the NetworkError describing the failed attempt, stored as given.
	 */
	public StatusUpdateFailedEvent(NetworkError object) {
		super(object);
	}
}
