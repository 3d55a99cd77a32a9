package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.activity.Connection;

/**
 * Event that is sent when player choose a connection in the map
 */
public class ConnectionSelectedEvent extends PayloadAbstractEvent<Connection> {
	
	/**
	 * Separate from ConnectionSelectedInViewEvent so subscribers can tell map selections apart.
	 */
	public ConnectionSelectedEvent(Connection selection) {
		super(selection);
	}

}
