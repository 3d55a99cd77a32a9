/*
 * Event carrying one Clan payload, stored by PayloadAbstractEvent and read with getObject().
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.Clan;

/**
 * JoinedToClanEvent
 */
public class JoinedToClanEvent extends PayloadAbstractEvent<Clan> {
	
	public JoinedToClanEvent(Clan clan) {
		super(clan);
	}
}
