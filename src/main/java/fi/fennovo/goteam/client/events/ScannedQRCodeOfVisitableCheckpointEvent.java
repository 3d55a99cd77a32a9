/*
 * Event carrying a Checkpoint payload, unlike QRCodeScannedEvent, which carries raw String text.
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;

public class ScannedQRCodeOfVisitableCheckpointEvent extends
		PayloadAbstractEvent<Checkpoint> {
	public ScannedQRCodeOfVisitableCheckpointEvent(Checkpoint object) {
		super(object);
	}
}
