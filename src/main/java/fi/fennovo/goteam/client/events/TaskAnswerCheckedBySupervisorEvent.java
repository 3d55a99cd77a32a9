package fi.fennovo.goteam.client.events;

/**
 * This event is fired when task answer is checked by supervisor. The payload contains task element
 * id.
 */
public class TaskAnswerCheckedBySupervisorEvent extends PayloadAbstractEvent<Integer> {
	/**
	 * The element id is a boxed Integer, so a null id can be posted.
	 */
	public TaskAnswerCheckedBySupervisorEvent(Integer object) {
		super(object);
	}
}
