package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the view has finished refreshing the displayed data, ie. markers have
 * been added to the map etc.
 */
public class FinishedViewRefreshEvent {
}
