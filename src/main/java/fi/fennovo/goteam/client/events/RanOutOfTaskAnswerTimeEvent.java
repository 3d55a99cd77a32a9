package fi.fennovo.goteam.client.events;

/**
 * Actually, this event is more suit to be a RanOutOfTaskAnswerTimePubSub topic event, given the
 * one-to-many relation with events and presenters. However, this is easier to implement in a project
 * which bases heavily on the use of event bus.
 */
public class RanOutOfTaskAnswerTimeEvent {
}
