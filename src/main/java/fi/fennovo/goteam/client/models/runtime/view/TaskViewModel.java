/*
 * View model for showing a task and its answer in one of two modes, starting in Normal with task
 * and answer null.
 */
package fi.fennovo.goteam.client.models.runtime.view;

import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;

public class TaskViewModel extends ViewModel {

    /**
     * Selects between plain task display and answer checking; the field defaults to Normal.
     */
    public enum Mode {
        Normal,
        CheckAnswer
    }

    private Task task = null;
    private TaskAnswer answer = null;
    private Mode mode = Mode.Normal;

    public TaskViewModel() {}

    public Mode getMode() { return mode; }
    public void setMode(Mode value) { mode = value; }

    public TaskAnswer getAnswer() { return answer; }
    public void setAnswer(TaskAnswer value) { answer = value; }

    public Task getTask() { return task; }
    public void setTask(Task value) { task = value; }
}
