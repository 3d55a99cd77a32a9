package fi.fennovo.goteam.client.events;

/**
 * Carries no data; the type alone tells skipping apart from acceptance.
 */
public class SupervisorPasswordSkippedEvent {
	// This event doesn't need anything. Posting it is what matters.
}
