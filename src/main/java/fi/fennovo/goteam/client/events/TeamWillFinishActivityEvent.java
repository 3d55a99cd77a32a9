package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the team has scanned the finish code but some inactivies (such as audios)
 * need to be played through.
 *
 */
public class TeamWillFinishActivityEvent {

}
