package fi.fennovo.goteam.client.events;

// This doesn't need anything. Posting it is what matters.
public class TaskAnsweredEvent {
}
