/*
 * Event carrying one TaskAnswer payload, stored by PayloadAbstractEvent and returned by
 * getObject().
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;

public class TaskAnswerSentEvent extends PayloadAbstractEvent<TaskAnswer> {
	public TaskAnswerSentEvent(TaskAnswer object) {
		super(object);
	}
}
