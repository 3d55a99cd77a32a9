package fi.fennovo.goteam.client.events;

/**
 * Holds no code text, so subscribers cannot tell which string was rejected.
 */
public class ScannedInvalidQRCodeEvent {
	// This event doesn't need anything. Posting it is what matters.
}
