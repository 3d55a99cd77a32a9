/*
 * Event whose only content is a Boolean payload, read back through getObject().
 */
package fi.fennovo.goteam.client.events;

public class AboutExitResultEvent extends PayloadAbstractEvent<Boolean> {
	
	public AboutExitResultEvent(Boolean object) {
		super(object);
	}

}
