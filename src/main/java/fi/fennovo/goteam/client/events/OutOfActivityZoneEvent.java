package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.runtime.OutOfActivityZoneData;

/**
 * This event is fired when the team has been outside the activity zone for at least the time given
 * in the configuration.
 */
public class OutOfActivityZoneEvent extends PayloadAbstractEvent<OutOfActivityZoneData> {
	/**
	 * Payload is the OutOfActivityZoneData given at construction, stored by reference.
	 */
	public OutOfActivityZoneEvent(OutOfActivityZoneData object) {
		super(object);
	}
}
