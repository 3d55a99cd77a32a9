package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the team forfeits for moving to the target checkpoint and proceeding to
 * the before visitable, finish, or before finish phase.  
 */
public class TargetCheckpointSkippedEvent {
}
