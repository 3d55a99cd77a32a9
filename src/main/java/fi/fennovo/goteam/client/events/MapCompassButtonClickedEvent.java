package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the map compass button is clicked
 */
public class MapCompassButtonClickedEvent {
}
