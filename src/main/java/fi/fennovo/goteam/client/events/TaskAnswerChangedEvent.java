/*
 * Event carrying a List of TaskElementAnswer payload; the list reference is stored as given, so
 * later edits to it show through getObject().
 */
package fi.fennovo.goteam.client.events;

import fi.fennovo.goteam.client.models.backend.task_answer.TaskElementAnswer;

import java.util.List;

public class TaskAnswerChangedEvent extends PayloadAbstractEvent<List<TaskElementAnswer>> {
	public TaskAnswerChangedEvent(List<TaskElementAnswer> object) {
		super(object);
	}
}
