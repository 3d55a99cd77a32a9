/*
 * Links one element's id and type to the TaskElementData that holds the answer.
 * answerToTaskElement copies the id and type from the TaskElement, so they match the element
 * answered.
 */
package fi.fennovo.goteam.client.models.backend.task_answer;

import fi.fennovo.goteam.client.models.backend.activity.TaskElement;
import fi.fennovo.goteam.client.models.backend.task_element_data.TaskElementData;

/**
 * A team's answer to one task element. The type is the element's type string, e.g. "PHOTO_ANSWER".
 */
public class TaskElementAnswer {

    private long taskElementId;
    private String type;
    /**
     * Held as the base type, so it can be any TaskElementData subclass, such as
     * CheckboxTaskElementAnswerData.
     */
    private TaskElementData answerObject;

    public static TaskElementAnswer answerToTaskElement(TaskElement element, TaskElementData answerObject) {
        TaskElementAnswer answer = new TaskElementAnswer();
        answer.setTaskElementId(element.getId());
        answer.setType(element.getType());
        answer.setAnswerObject(answerObject);
        return answer;
    }

    public long getTaskElementId() {
        return taskElementId;
    }

    public void setTaskElementId(long taskElementId) {
        this.taskElementId = taskElementId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public TaskElementData getAnswerObject() {
        return answerObject;
    }

    public void setAnswerObject(TaskElementData answerObject) {
        this.answerObject = answerObject;
    }
}
