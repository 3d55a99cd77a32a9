package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the team chooses to skip an entire task in the activity playing phase.
 */
public class TaskSkippedEvent {
}
