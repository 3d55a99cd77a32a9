package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the launch countdown starts. It contains information needed to update
 * the team status. Note that it is not actually needed for anything else but to update the team
 * status.
 * 
 */
public class LaunchCountdownStartedEvent {
	
}
