package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.activity.Connection;

/**
 * Event that is sent when player choose a connection in the activity view
 */
public class ConnectionSelectedInViewEvent extends PayloadAbstractEvent<Connection> {
	
	/**
	 * Distinct type from ConnectionSelectedEvent, letting subscribers handle view selections
	 * separately.
	 */
	public ConnectionSelectedInViewEvent(Connection selection) {
		super(selection);
	}

}
