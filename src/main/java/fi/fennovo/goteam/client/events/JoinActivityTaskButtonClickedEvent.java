/*
 * Carries a string through the event bus; getData returns the payload given to the constructor.
 */
package fi.fennovo.goteam.client.events;

/**
 * Posted by an activity link element; the data is the link's URL.
 */
public class JoinActivityTaskButtonClickedEvent extends PayloadAbstractEvent<String> {
	public JoinActivityTaskButtonClickedEvent(String data) {
		super(data);
	}

	public String getData() {
		return getObject();
	}
}
