package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;

/**
 * When supervisor scores team in tablet, that event is sent.
 * It is needed only for the first time when team scores
 * the answers. 
 * 
 *
 */
public class TaskScoringAcceptedEvent extends PayloadAbstractEvent<TaskAnswer> {
	/**
	 * Payload is the scored TaskAnswer, kept by reference exactly as passed in.
	 */
	public TaskScoringAcceptedEvent(TaskAnswer object) {
		super(object);
	}
}
