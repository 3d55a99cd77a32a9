package fi.fennovo.goteam.client.events;

/**
 *  This event is sent when the user has confirmed exit in the exit dialog.
 */
public class ExitConfirmationEvent {
}
