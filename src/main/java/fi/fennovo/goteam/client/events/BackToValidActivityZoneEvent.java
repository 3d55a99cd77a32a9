package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the team has been inside the activity zone
 * after being outside for at least the time given in the configuration.
 */
public class BackToValidActivityZoneEvent {

}
