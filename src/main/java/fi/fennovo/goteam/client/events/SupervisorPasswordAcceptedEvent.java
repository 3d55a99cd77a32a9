package fi.fennovo.goteam.client.events;

/**
 * Carries neither the password nor the task, only the fact of acceptance.
 */
public class SupervisorPasswordAcceptedEvent {
	// This event doesn't need anything. Posting it is what matters.
}
