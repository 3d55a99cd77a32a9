/*
 * Event carrying one GeoCoordinate payload, stored by PayloadAbstractEvent and read back through
 * getObject().
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;

public class CoordinateUpdatedEvent extends PayloadAbstractEvent<GeoCoordinate> {
	
	public CoordinateUpdatedEvent(GeoCoordinate coordinate) {
		super(coordinate);
	}

}
