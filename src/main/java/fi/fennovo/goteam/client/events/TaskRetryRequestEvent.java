/*
 * Event carrying one TaskAnswer payload, stored by PayloadAbstractEvent and returned by
 * getObject().
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;

public class TaskRetryRequestEvent extends PayloadAbstractEvent<TaskAnswer> {
	public TaskRetryRequestEvent(TaskAnswer object) {
		super(object);
	}
}
