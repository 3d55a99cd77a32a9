package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdateResponse;

/**
 * This event is posted when a status update is received from the server.
 * 
 */
public class StatusUpdateEvent extends PayloadAbstractEvent<StatusUpdateResponse> {
	
	/**
	 * Wraps the server response object; the reference is kept as given.
	 */
	public StatusUpdateEvent(StatusUpdateResponse object) {
		super(object);
	}
	
}
