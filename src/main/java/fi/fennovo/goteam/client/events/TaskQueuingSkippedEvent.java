package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the team forfeits from the on-demand task queue at any point of the
 * activity.
 */
public class TaskQueuingSkippedEvent {
}
