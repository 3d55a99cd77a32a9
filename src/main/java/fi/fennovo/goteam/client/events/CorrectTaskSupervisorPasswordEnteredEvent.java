package fi.fennovo.goteam.client.events;

/**
 * This event is fired when supervisor password is entered by presenters and found to be correct.
 */
public class CorrectTaskSupervisorPasswordEnteredEvent {
}
