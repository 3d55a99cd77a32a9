package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;

/**
 * Event that is sent when player choose a checkpoint in the map
 */
public class CheckPointSelectedFromMapEvent extends PayloadAbstractEvent<Checkpoint> {
	
	/**
	 * Holds the checkpoint reference as given; a null selection passes through unchanged.
	 */
	public CheckPointSelectedFromMapEvent(Checkpoint object) {
		super(object);
	}

}
