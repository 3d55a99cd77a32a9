package fi.fennovo.goteam.client.events;

/**
 * This event is fired after the new calculated heading direction is calculated in the orientation
 * Service.
 * 
 */
public class HeadingUpdatedEvent {
	
	/**
	 * No setter exists, so the heading is fixed once the event is built.
	 */
	private float mHeading;
	
	public HeadingUpdatedEvent(float heading) {
		mHeading = heading;
	}
	
	public float getHeading() {
		return mHeading;
	}
	
}
