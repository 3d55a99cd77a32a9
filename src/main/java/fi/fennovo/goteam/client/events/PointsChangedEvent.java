package fi.fennovo.goteam.client.events;

/**
 * No points value travels with it; subscribers read the points themselves.
 */
public class PointsChangedEvent {
	// This doesn't need anything. EventBus posting is what matters here.
}
