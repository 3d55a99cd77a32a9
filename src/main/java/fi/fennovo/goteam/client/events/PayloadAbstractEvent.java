package fi.fennovo.goteam.client.events;

/**
 * Abstract class for events that need to contain payload
 * 
 */
public abstract class PayloadAbstractEvent<T> {

	/**
	 * No setter: the payload reference stays fixed after construction; null is accepted.
	 */
	private T mObject;

	public PayloadAbstractEvent(T object) {
		this.mObject = object;
	}

	public T getObject() {
		return mObject;
	}


}
