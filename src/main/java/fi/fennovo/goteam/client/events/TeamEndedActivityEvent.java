package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the server team state reports that the activity of the team has ended.
 */
public class TeamEndedActivityEvent {
}
