package fi.fennovo.goteam.client.events;

/**
 * This event is fired when the "quit" button is pressed in the view of on-demand tasks left.
 */
public class QuitButtonClickedInOnDemandTasksLeftViewEvent {
}
