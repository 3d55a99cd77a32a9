package fi.fennovo.goteam.client.events;

/**
 * This activity is fired when the launch countdown ends and the activity goes active. This is used
 * in order to free the countdown from the status of a team, and only loosely couple the countdown
 * with the current team status.
 */
public class LaunchCountdownFinishedEvent {
	
}
