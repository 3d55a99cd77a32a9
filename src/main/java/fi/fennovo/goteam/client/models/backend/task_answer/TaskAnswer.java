/*
 * An answer bean. answerToTask builds it from a Task, an Activity and the element answers. check
 * then scores it: it stores the duration and passes the answer to TaskAnswerChecker, which fills
 * the two points fields. elementAnswerById finds one element answer, and answerDurationInSeconds
 * converts the stored milliseconds.
 */
package fi.fennovo.goteam.client.models.backend.task_answer;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.utilities.TaskAnswerChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * A team's answer to a task: the element answers, when and where it was given, and its score.
 * It is saved with the activity data and sent to the server as JSON. Times are milliseconds.
 */
public class TaskAnswer {

    private long taskId;
    private long activityId;
    /**
     * Starts empty, and the setter turns null into an empty list, so the loop in elementAnswerById
     * never meets a null list.
     */
    private List<TaskElementAnswer> elementAnswers = new ArrayList<TaskElementAnswer>();
    private int retryCount;
    private long answerTime;
    private long arrivalTimestamp;
    private long timestamp;
    /**
     * Boxed, so a missing position stays null here and in longitude instead of reading as 0,0.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Both points fields stay 0 until check runs.
     */
    private int points;
    private int maximumPoints;

    /**
     * The position may be null, e.g. when no GPS fix exists. Points are set by check.
     */
    public static TaskAnswer answerToTask(Task task, Activity activity, List<TaskElementAnswer> elementAnswers,
            int retryCount, int answerDuration, long arrivalTimestamp, GeoCoordinate coordinate) {
        TaskAnswer answer = new TaskAnswer();
        answer.setTaskId(task.getId());
        answer.setActivityId(activity.getId());
        // The list is copied, so later edits to the caller's list do not change this answer; the
        // element answer objects themselves are shared.
        answer.setElementAnswers(new ArrayList<TaskElementAnswer>(elementAnswers));
        answer.setRetryCount(retryCount);
        // The int duration widens into the long answerTime field.
        answer.setAnswerTime(answerDuration);
        answer.setArrivalTimestamp(arrivalTimestamp);
        // Records when this answer object was built, separately from the arrivalTimestamp passed
        // in by the caller.
        answer.setTimestamp(System.currentTimeMillis());
        // Latitude and longitude are set together or not at all.
        if (coordinate != null) {
            answer.setLatitude(coordinate.getLatitude());
            answer.setLongitude(coordinate.getLongitude());
        }
        return answer;
    }

    /**
     * Stores the final answer duration and sets points and maximum points by the task's rules.
     */
    public void check(Task task, int answerDuration) {
        // The duration is stored before checking, so TaskAnswerChecker sees the final value.
        answerTime = answerDuration;
        TaskAnswerChecker.checkAnswer(this, task);
    }

    public TaskElementAnswer elementAnswerById(long taskElementId) {
        // A linear scan: with duplicate element ids the first match wins, and no match returns
        // null.
        for (TaskElementAnswer elementAnswer : elementAnswers) {
            if (elementAnswer.getTaskElementId() == taskElementId) {
                return elementAnswer;
            }
        }
        return null;
    }

    /**
     * Rounded to whole seconds, as Task.answerTimeLimitInSeconds is.
     */
    public long answerDurationInSeconds() {
        // Dividing by 1000.0 keeps the fraction for rounding, so 1499 ms gives 1 s and 1500 ms
        // gives 2 s.
        return Math.round(answerTime / 1000.0);
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public List<TaskElementAnswer> getElementAnswers() {
        return elementAnswers;
    }

    public void setElementAnswers(List<TaskElementAnswer> elementAnswers) {
        this.elementAnswers = elementAnswers != null ? elementAnswers : new ArrayList<TaskElementAnswer>();
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(long answerTime) {
        this.answerTime = answerTime;
    }

    public long getArrivalTimestamp() {
        return arrivalTimestamp;
    }

    public void setArrivalTimestamp(long arrivalTimestamp) {
        this.arrivalTimestamp = arrivalTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getMaximumPoints() {
        return maximumPoints;
    }

    public void setMaximumPoints(int maximumPoints) {
        this.maximumPoints = maximumPoints;
    }
}
