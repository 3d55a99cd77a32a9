/*
 * Event carrying one Checkpoint payload, stored by PayloadAbstractEvent and returned by
 * getObject().
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;

public class ArrivedToCheckpointEvent extends PayloadAbstractEvent<Checkpoint> {
	public ArrivedToCheckpointEvent(Checkpoint checkpoint) {
		super(checkpoint);
	}
}
