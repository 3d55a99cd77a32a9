package fi.fennovo.goteam.client.events;

/**
 * This event is fired when a click happens on the on-demand task button on the map view.
 */
public class OnDemandTaskButtonClickedEvent {
}
