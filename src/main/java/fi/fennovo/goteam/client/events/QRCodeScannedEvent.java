/*
 * Event carrying a String payload for the scanned code, read back with getObject().
 */
package fi.fennovo.goteam.client.events;

public class QRCodeScannedEvent extends PayloadAbstractEvent<String> {
	public QRCodeScannedEvent(String object) {
		super(object);
	}
}
