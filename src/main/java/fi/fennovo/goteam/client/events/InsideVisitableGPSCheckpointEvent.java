package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;

/**
 * After the team has started moving, entered a visitable gps checkpoint area, and after the minimum
 * time to stay at the area has passed this event is fired.
 */
public class InsideVisitableGPSCheckpointEvent extends
		PayloadAbstractEvent<Checkpoint> {
	
	/**
	 * The checkpoint whose area was entered is the payload, stored exactly as passed in.
	 */
	public InsideVisitableGPSCheckpointEvent(Checkpoint object) {
		super(object);
	}
	
}
