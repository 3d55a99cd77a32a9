package fi.fennovo.goteam.client.events;

/**
 * This event is posted to EventBus by ActivityStateMachine when it's state goes from playing to
 * paused or vice versa.
 */
public class ActivityStateMachineChangedEvent {
	
}
