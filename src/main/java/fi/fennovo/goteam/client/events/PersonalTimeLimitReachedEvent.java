package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the team's personal time limit has been reached.
 */
public class PersonalTimeLimitReachedEvent {
}
