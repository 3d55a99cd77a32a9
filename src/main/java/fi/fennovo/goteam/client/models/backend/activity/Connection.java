/*
 * Models one edge of the activity graph between checkpoints identified by startId and endId. It
 * carries a description, points, priority, an optional flag, a transition time and key
 * requirements. A null startId marks an edge from the start area and a null endId an edge into the
 * finish area. Checkpoint's graph start and end checks read the optional flag and startId, and the
 * @JsonIgnore helpers derive their answers from the stored fields without being bound by Jackson.
 */
package fi.fennovo.goteam.client.models.backend.activity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.fennovo.goteam.client.keys.KeyRequirement;
import fi.fennovo.goteam.client.models.backend.keys.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Connection implements KeyRequirement {
    private String description;
    /**
     * Boxed so it can be null; null makes isFinishAreaConnection true.
     */
    private Long endId;
    private long id;
    private boolean isConnectionOptional;
    private int points;
    /**
     * Null makes isStartAreaConnection true, which Checkpoint.isGraphStart accepts even when the
     * connection is mandatory.
     */
    private Long startId;
    /**
     * Milliseconds, as transitionTimeInSeconds divides by 1000; null, zero or a negative value
     * makes hasLimitedTransitionTime false.
     */
    private Integer transitionTime;

    private List<Long> requiredKeyIds = new ArrayList<Long>();
    private String requiredKeyExpression;
    private Map<Long, Key> requiredKeys = new HashMap<>();
    private String spendKeyExpression;

    private int priority;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getEndId() {
        return endId;
    }

    public void setEndId(Long endpoint) {
        this.endId = endpoint;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public Long getStartId() {
        return startId;
    }

    public void setStartId(Long startpoint) {
        this.startId = startpoint;
    }

    @Override
    public List<Long> getRequiredKeyIds() {
        return requiredKeyIds;
    }

    public void setRequiredKeyIds(List<Long> requiredKeyIds) {
        this.requiredKeyIds = requiredKeyIds;
    }

    public boolean getIsConnectionOptional() {
        return isConnectionOptional;
    }

    public void setIsConnectionOptional(boolean isConnectionOptional) {
        this.isConnectionOptional = isConnectionOptional;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) { this.priority = priority; }

    @Override
    public String getRequiredKeyExpression() {
        return requiredKeyExpression;
    }

    public void setRequiredKeyExpression(String requiredKeyExpression) {
        this.requiredKeyExpression = requiredKeyExpression;
    }

    @Override
    public Map<Long, Key> getRequiredKeys() { return requiredKeys; }

    @Override
    public void setRequiredKeys(Map<Long, Key> requiredKeys) { this.requiredKeys = requiredKeys; }

    public Integer getTransitionTime() { return transitionTime; }

    public void setTransitionTime(Integer transitionTime) { this.transitionTime = transitionTime; }

    @JsonIgnore
    public boolean isStartAreaConnection() {
        return startId == null;
    }

    @JsonIgnore
    public boolean isFinishAreaConnection() { return endId == null; }

    @JsonIgnore
    public boolean hasLimitedTransitionTime()
    {
        return transitionTime != null && transitionTime > 0;
    }

    /**
     * Truncates to whole seconds before widening back to double, so 2500 gives 2.0 and 999 gives
     * 0.0. transitionTime must be non-null or unboxing throws NullPointerException, so check
     * hasLimitedTransitionTime first.
     */
    public double transitionTimeInSeconds() {
        return (int)(transitionTime / 1000.0);
    }

    /**
     * Only the expression decides this; requiredKeyIds and requiredKeys are not consulted, and a
     * string of spaces still counts.
     */
    public boolean hasKeyRequirement() {
        return requiredKeyExpression != null && !requiredKeyExpression.isEmpty();
    }

    @Override
    public String getSpendKeyExpression() {
        return spendKeyExpression;
    }

    public void setSpendKeyExpression(String spendKeyExpression) {
        this.spendKeyExpression = spendKeyExpression;
    }
}
