package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the team has scanned at the finish area or a server report says the
 * team has finished.
 */
public class TeamFinishedActivityEvent {

}
