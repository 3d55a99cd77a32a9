/*
 * View model for feedback after a task answer, holding the task, the answer, flags for custom
 * feedback and a retry button, and the current and maximum retry counts.
 */
package fi.fennovo.goteam.client.models.runtime.view;

import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;

public class TaskFeedbackViewModel extends ViewModel {

    private Task task;
    private TaskAnswer answer;
    private boolean useCustomFeedback = false;
    /**
     * Set on its own; nothing here derives it from retryCount and retryMaxCount, so callers keep
     * the three consistent.
     */
    private boolean showRetryButton = false;
    /**
     * Both counts start at 0 until set.
     */
    private int retryCount = 0;
    private int retryMaxCount = 0;

    public TaskFeedbackViewModel() {}

    public Task getTask() { return task; }
    public void setTask(Task value) { task = value; }

    public TaskAnswer getAnswer() { return answer; }
    public void setAnswer(TaskAnswer value) { answer = value; }

    public boolean getUseCustomFeedback() { return useCustomFeedback; }
    public void setUseCustomFeedback(boolean value) { useCustomFeedback = value; }

    public boolean getShowRetryButton() { return showRetryButton; }
    public void setShowRetryButton(boolean value) { showRetryButton = value; }

    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int value) { retryCount = value; }

    public int getRetryMaxCount() { return retryMaxCount; }
    public void setRetryMaxCount(int value) { retryMaxCount = value; }
}
