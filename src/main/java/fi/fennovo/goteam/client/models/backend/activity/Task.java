/*
 * Models the task shown at a checkpoint: its name and description, feedback texts for correct, not
 * entirely correct and wrong answers, a list of TaskElements, point settings and an optional time
 * limit. Besides plain accessors, it converts the millisecond time limit to seconds and reports
 * whether any element takes an answer.
 */
package fi.fennovo.goteam.client.models.backend.activity;

import java.util.List;

public class Task {

    private String correctAnswerFeedback;
    private String description;
    /**
     * No default, so it is null until set; hasAnswerElements iterates it without a null check.
     */
    private List<TaskElement> elements;
    private long id;
    private String name;
    private String notEntirelyCorrectAnswerFeedback;
    private Integer numberOfPointDecreaseSteps;
    private Integer points;
    private boolean pointsDecreaseWithTime;
    /**
     * Milliseconds, as answerTimeLimitInSeconds divides by 1000; null, zero or a negative value
     * makes hasTimeLimit false.
     */
    private Long timeLimit;
    private String wrongAnswerFeedback;
    private boolean allowImageSharing;
    private boolean playAudioAutomatically;

    public String getCorrectAnswerFeedback() {
        return correctAnswerFeedback;
    }

    public void setCorrectAnswerFeedback(String correctAnswerFeedback) {
        this.correctAnswerFeedback = correctAnswerFeedback;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<TaskElement> getElements() {
        return elements;
    }

    public void setElements(List<TaskElement> elements) {
        this.elements = elements;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotEntirelyCorrectAnswerFeedback() {
        return notEntirelyCorrectAnswerFeedback;
    }

    public void setNotEntirelyCorrectAnswerFeedback(String notEntirelyCorrectAnswerFeedback) {
        this.notEntirelyCorrectAnswerFeedback = notEntirelyCorrectAnswerFeedback;
    }

    public Integer getNumberOfPointDecreaseSteps() {
        return numberOfPointDecreaseSteps;
    }

    public void setNumberOfPointDecreaseSteps(Integer numberOfPointDecreaseSteps) {
        this.numberOfPointDecreaseSteps = numberOfPointDecreaseSteps;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public boolean getPointsDecreaseWithTime() {
        return pointsDecreaseWithTime;
    }

    public void setPointsDecreaseWithTime(boolean pointsDecreaseWithTime) {
        this.pointsDecreaseWithTime = pointsDecreaseWithTime;
    }

    public Long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(Long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public String getWrongAnswerFeedback() {
        return wrongAnswerFeedback;
    }

    public void setWrongAnswerFeedback(String wrongAnswerFeedback) {
        this.wrongAnswerFeedback = wrongAnswerFeedback;
    }

    /**
     * Rounds to the nearest second rather than truncating, so 1500 gives 2 and 1499 gives 1; a
     * null limit gives 0 instead of throwing.
     */
    public long answerTimeLimitInSeconds() {
        return timeLimit != null ? Math.round(timeLimit / 1000.0) : 0L;
    }

    /**
     * Requires a positive value, so a stored 0 or a negative limit counts as no limit, although
     * answerTimeLimitInSeconds still converts it.
     */
    public boolean hasTimeLimit() { return getTimeLimit() != null && getTimeLimit() > 0; }

    /**
     * Stops at the first element whose isAnswerElement is true, and an empty list gives false.
     * elements must be set first, since iterating a null list throws NullPointerException.
     */
    public boolean hasAnswerElements()
    {
        for (TaskElement elem : elements)
        {
            if (elem.isAnswerElement()) {
                return true;
            }
        }
        return false;
    }

    public boolean getAllowImageSharing() {
        return allowImageSharing;
    }

    public void setAllowImageSharing(boolean allowImageSharing) {
        this.allowImageSharing = allowImageSharing;
    }

    public boolean getPlayAudioAutomatically() {
        return playAudioAutomatically;
    }

    public void setPlayAudioAutomatically(boolean playAudioAutomatically) {
        this.playAudioAutomatically = playAudioAutomatically;
    }

}
