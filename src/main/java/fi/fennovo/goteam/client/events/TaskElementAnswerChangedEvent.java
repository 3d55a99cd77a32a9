package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.activity.TaskElement;

/**
 * This event is fired when task answer is changed. The payload contains task element which was
 * changed.
 */
public class TaskElementAnswerChangedEvent extends PayloadAbstractEvent<TaskElement> {
	/**
	 * Payload is the TaskElement itself, not an answer object or its id.
	 */
	public TaskElementAnswerChangedEvent(TaskElement object) {
		super(object);
	}
}
