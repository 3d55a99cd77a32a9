/*
 * Event with a string payload; getData returns what the constructor received.
 */
package fi.fennovo.goteam.client.events;

/**
 * Asks the main activity to join the activity that the data (a QR code URL) names.
 */
public class JoinNewActivityInitiatedEvent extends PayloadAbstractEvent<String> {
	public JoinNewActivityInitiatedEvent(String data) {
		super(data);
	}

	public String getData() {
		return getObject();
	}
}
