/*
 * Per-task runtime state: the task id, an answer timer, a retry counter and an arrival timestamp.
 * CheckpointStateModel in this package extends it.
 */
package fi.fennovo.goteam.client.models.runtime.state;

import fi.fennovo.goteam.client.models.runtime.EventTimer;

public class TaskStateModel {

    /**
     * Boxed Long, so it is null until set, unlike the retry count and timestamp that start at 0.
     */
    private Long taskId;
    private EventTimer taskAnswerTimer;
    private int retryCount = 0;
    private long arrivalTimestamp = 0;

    public Long getTaskId() { return taskId; }
    public void setTaskId(Long value) { this.taskId = value; }

    public EventTimer getTaskAnswerTimer() { return taskAnswerTimer; }
    public void setTaskAnswerTimer(EventTimer value) { this.taskAnswerTimer = value; }

    public int getRetryCount() { return retryCount; }
    public void setRetryCount(int value) { this.retryCount = value; }

    public long getArrivalTimestamp() { return arrivalTimestamp; }
    public void setArrivalTimestamp(long value) { this.arrivalTimestamp = value; }
}
