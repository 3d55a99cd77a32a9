/*
 * Models one checkpoint of an activity as a mutable bean. It carries texts, pictures, hint
 * settings, location and radius, key requirements and grants, and a Task, plus lists of starting
 * and ending Connection edges. Plain getters and setters hold the stored values. The @JsonIgnore
 * accessors derive answers from those values, so Jackson does not treat them as properties. The
 * derived checks classify the checkpoint as graph start or end from the optionality of its edges,
 * and as QR, GPS, floating or permanent from its flags; other checks decide which hint UI applies
 * and measure distance from a coordinate to the edge of its area.
 */
package fi.fennovo.goteam.client.models.backend.activity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.fennovo.goteam.client.keys.KeyRequirement;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;
import fi.fennovo.goteam.client.protocols.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as a Target through a fixed position, so both distance methods measure from the stored
 * position. It also serves as a KeyRequirement through its key id list, its key map, and its
 * required and spend expressions.
 */
public class Checkpoint implements Target, KeyRequirement {

    /**
     * Pairs each check type with the upper-case string used in data; lookups by string are exact
     * and case-sensitive.
     */
    public enum CheckType {
        GameMaster("GAME_MASTER"),
        Automatic("AUTOMATIC"),
        Field("FIELD");

        public final String value;

        CheckType(String value) {
            this.value = value;
        }

        /**
         * Returns false for null or for any differently cased string, since it delegates to
         * String.equals on the constant's value.
         */
        public boolean eq(String val) {
            return value.equals(val);
        }

        /**
         * Scans the constants in declaration order: "FIELD" yields Field, while "field", an
         * unknown string or null yields null, so callers must handle a null result.
         */
        public static CheckType parseValue(String value) {
            for (CheckType type : CheckType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Both edge lists start as null and stay so until set; isGraphStart and isGraphEnd treat null
     * as having no edges, but the getters hand the null back.
     */
    private List<Connection> endingEdges;
    private List<Connection> startingEdges;
    private Task task;

    // Actual fields of the model
    private long id;
    private String name;
    private String description;
    private DataChunk descriptionPicture;
    private String hintText;
    private DataChunk hintPicture;
    private String routingInstructions;
    private String routingType;
    /**
     * Hint timeout in milliseconds, as hintShowDurationInSeconds divides it by 1000; null, zero or
     * a negative value keeps shouldHintTimerBeShown false.
     */
    private Integer hintTimeout;
    /**
     * A positive value makes isSupervisorPasswordNeededForEntry true; null or zero makes it false.
     */
    private Integer maxTeams;
    private Integer maxAttempts;
    private Integer arrivePoints;
    /**
     * May be null here, but its getter reports null as 0.
     */
    private Integer useAlternativeSound;
    private boolean activateInstantly;

    /**
     * Subtracted from the center distance in calculateDistanceFrom; null leaves the center
     * distance unchanged.
     */
    private Number radius;
    private Number visibilityRange; //Visible from this distance. Zero means no range limit.

    // Keys
    private List<Long> requiredKeyIds = new ArrayList<>();
    /**
     * Only this expression decides hasKeyRequirement; a non-empty requiredKeyIds list alone does
     * not make it true.
     */
    private String requiredKeyExpression;
    private List<KeyGrant> keyGrants = new ArrayList<KeyGrant>();
    private boolean showKeyRequirementDialog;
    private boolean showKeyGrantDialog;

    /**
     * Keys looked up by id, starting empty; setRequiredKeys replaces the map reference rather than
     * merging into it.
     */
    private Map<Long, Key> requiredKeys = new HashMap<>();
    private String spendKeyExpression;

    private boolean showRadius;
    private boolean graphStart;
    private boolean graphEnd;
    private boolean discoveryCheckpoint;
    private boolean useGps;
    private String qrCode;
    /**
     * Boxed so data can leave it null; isPermanentCheckpoint reads null as false, while
     * getPermanentCheckpoint returns it unchanged.
     */
    private Boolean permanentCheckpoint;
    private boolean useCustomFeedback;
    private GeoCoordinate position;
    private Number requiredPoints;
    /**
     * Selects which hint predicate can be true: when set, only shouldOptionalHintBeShown can
     * return true, and when clear, only shouldHintTimerBeShown can.
     */
    private boolean isHintOptional;

    private DataChunk icon;

    public String getAnswerCheckType() {
        return answerCheckType;
    }

    public void setAnswerCheckType(String answerCheckType) {
        this.answerCheckType = answerCheckType;
    }

    /**
     * Raw check type string; CheckType.parseValue turns a known value into a constant and anything
     * else into null.
     */
    private String answerCheckType;

    /**
     * Converts the millisecond timeout to seconds, e.g. 15000 gives 15.0. hintTimeout must be
     * non-null, because unboxing null throws NullPointerException; a true shouldHintTimerBeShown
     * guarantees a non-null value.
     */
    public double hintShowDurationInSeconds() {
        return hintTimeout / 1000.0;
    }

    public boolean isSupervisorPasswordNeededForEntry() {
        return maxTeams != null && maxTeams > 0;
    }

    public Integer getArrivePoints() {
        return arrivePoints;
    }

    public void setArrivePoints(Integer arrivePoints) {
        this.arrivePoints = arrivePoints;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DataChunk getDescriptionPicture() {
        return descriptionPicture;
    }

    public void setDescriptionPicture(DataChunk descriptionPicture) {
        this.descriptionPicture = descriptionPicture;
    }

    public boolean getDiscoveryCheckpoint() {
        return discoveryCheckpoint;
    }

    public void setDiscoveryCheckpoint(boolean discoveryCheckpoint) {
        this.discoveryCheckpoint = discoveryCheckpoint;
    }

    public List<Connection> getEndingEdges() {
        return endingEdges;
    }

    public void setEndingEdges(List<Connection> endingEdges) {
        this.endingEdges = endingEdges;
    }

    /**
     * Returns the stored flag only; isGraphEnd derives its answer from startingEdges and never
     * reads this field.
     */
    public boolean getGraphEnd() {
        return graphEnd;
    }

    public void setGraphEnd(boolean connectsToFinish) {
        this.graphEnd = connectsToFinish;
    }

    /**
     * Returns the stored flag only; isGraphStart derives its answer from endingEdges and never
     * reads this field.
     */
    public boolean getGraphStart() {
        return graphStart;
    }

    public void setGraphStart(boolean connectsToStart) {
        this.graphStart = connectsToStart;
    }

    public DataChunk getHintPicture() {
        return hintPicture;
    }

    public void setHintPicture(DataChunk hintPicture) {
        this.hintPicture = hintPicture;
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public Integer getHintTimeout() {
        return hintTimeout;
    }

    public void setHintTimeout(Integer hintTimeout) {
        this.hintTimeout = hintTimeout;
    }

    public DataChunk getIcon() { return icon; }

    public void setIcon(DataChunk icon) {
        this.icon = icon;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(Integer maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public Integer getMaxTeams() {
        return maxTeams;
    }

    public void setMaxTeams(Integer maxTeams) {
        this.maxTeams = maxTeams;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getPermanentCheckpoint() {
        return permanentCheckpoint;
    }

    public void setPermanentCheckpoint(Boolean permanentCheckpoint) {
        this.permanentCheckpoint = permanentCheckpoint;
    }

    public GeoCoordinate getPosition() {
        return position;
    }

    public void setPosition(GeoCoordinate position) {
        this.position = position;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public Number getRadius() {
        return radius;
    }

    public void setRadius(Number radius) {
        this.radius = radius;
    }

    public Number getRequiredPoints() {
        return requiredPoints;
    }

    public void setRequiredPoints(Number requiredPoints) {
        this.requiredPoints = requiredPoints;
    }

    public String getRoutingInstructions() {
        return routingInstructions;
    }

    public void setRoutingInstructions(String routingInstructions) {
        this.routingInstructions = routingInstructions;
    }

    public String getRoutingType() {
        return routingType;
    }

    public void setRoutingType(String routingType) {
        this.routingType = routingType;
    }

    public boolean getShowRadius() {
        return showRadius;
    }

    public void setShowRadius(boolean showRadius) {
        this.showRadius = showRadius;
    }

    public List<Connection> getStartingEdges() {
        return startingEdges;
    }

    public void setStartingEdges(List<Connection> startingEdges) {
        this.startingEdges = startingEdges;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public boolean getUseCustomFeedback() {
        return useCustomFeedback;
    }

    public void setUseCustomFeedback(boolean useCustomFeedback) {
        this.useCustomFeedback = useCustomFeedback;
    }

    public boolean getUseGps() {
        return useGps;
    }

    public void setUseGps(boolean useGps) {
        this.useGps = useGps;
    }

    @Override
    public List<Long> getRequiredKeyIds() {
        return requiredKeyIds;
    }

    public void setRequiredKeyIds(List<Long> requiredKeyIds) {
        this.requiredKeyIds = requiredKeyIds;
    }

    @Override
    public String getRequiredKeyExpression() {
        return requiredKeyExpression;
    }

    public void setRequiredKeyExpression(String requiredKeyExpression) {
        this.requiredKeyExpression = requiredKeyExpression;
    }

    public List<KeyGrant> getKeyGrants() {
        return keyGrants;
    }

    public void setKeyGrants(List<KeyGrant> keyGrants) {
        this.keyGrants = keyGrants;
    }


    @Override
    public Map<Long, Key> getRequiredKeys() { return requiredKeys; }

    @Override
    public void setRequiredKeys(Map<Long, Key> requiredKeys) { this.requiredKeys = requiredKeys; }

    public boolean getActivateInstantly() {
        return activateInstantly;
    }

    public void setActivateInstantly(boolean activateInstantly) {
        this.activateInstantly = activateInstantly;
    }

    /**
     * Callers always get a number: a null field is reported as 0.
     */
    public Integer getUseAlternativeSound() {
        return useAlternativeSound != null ? useAlternativeSound : 0;
    }

    public void setUseAlternativeSound(Integer useAlternativeSound) {
        this.useAlternativeSound = useAlternativeSound;
    }

    /**
     * Needs a positive timeout, a non-optional hint and some hint content, meaning non-empty text
     * or a picture. For example, timeout 30000 with empty text and no picture gives false, while
     * the same with text "Look up" gives true.
     */
    public boolean shouldHintTimerBeShown() {
        return hintTimeout != null && hintTimeout > 0 && !isHintOptional && ((hintText != null && hintText.length() > 0) || hintPicture != null);
    }

    /**
     * Ignores the timeout: an optional hint shows whenever it has non-empty text or a picture, so
     * this and shouldHintTimerBeShown are never true at once.
     */
    public boolean shouldOptionalHintBeShown() {
        return isHintOptional && ((hintText != null && hintText.length() > 0) || hintPicture != null);
    }

    public boolean getIsHintOptional() {
        return isHintOptional;
    }

    public void setIsHintOptional(boolean hintOptional) {
        this.isHintOptional = hintOptional;
    }

    public boolean getShowKeyRequirementDialog() {
        return showKeyRequirementDialog;
    }

    public void setShowKeyRequirementDialog(boolean showKeyRequirementDialog) {
        this.showKeyRequirementDialog = showKeyRequirementDialog;
    }

    public boolean getShowKeyGrantDialog() {
        return this.showKeyGrantDialog;
    }

    public void setShowKeyGrantDialog(boolean showKeyGrantDialog) {
        this.showKeyGrantDialog = showKeyGrantDialog;
    }

    @JsonIgnore
    public List<Connection> getStartingConnections() {
        return startingEdges;
    }

    /**
     * Returns the same list as getEndingEdges, likewise hidden from Jackson.
     */
    @JsonIgnore
    public List<Connection> getEndingConnections() {
        return endingEdges;
    }

    /**
     * True when startingEdges is null, empty or holds only optional connections; one mandatory
     * connection makes it false, e.g. [optional, mandatory] gives false.
     */
    @JsonIgnore
    public boolean isGraphEnd() {
        if(startingEdges != null) {
            for (Connection connection : startingEdges) {
                if (!connection.getIsConnectionOptional())
                    return false;
            }
        }
        return true;
    }

    /**
     * Every ending edge must be optional or a start-area connection (null startId). A mandatory
     * edge with startId 7 makes it false, while a mandatory edge with no startId still leaves it
     * true.
     */
    @JsonIgnore
    public boolean isGraphStart() {
        if(endingEdges != null) {
            for (Connection connection : endingEdges) {
                if (!connection.getIsConnectionOptional() && !connection.isStartAreaConnection()) {
                    return false;
                }
            }
        }
        return true;
    }

    @JsonIgnore
    public boolean isInvisibleCheckpoint() {
        return discoveryCheckpoint;
    }

    /**
     * Floating means neither a QR code (null or empty) nor GPS; a checkpoint with both a QR code
     * and useGps counts as QR and as GPS at once.
     */
    @JsonIgnore
    public boolean isFloatingCheckpoint() {
        return (qrCode == null || qrCode.length() == 0) && !useGps;
    }

    @JsonIgnore
    public boolean isQRCheckpoint() {
        return qrCode != null && qrCode.length() > 0;
    }

    public boolean isPermanentCheckpoint()
    {
        return (permanentCheckpoint != null && permanentCheckpoint);
    }

    public boolean isGPSCheckpoint() {
        return useGps;
    }

    /**
     * Ignores the given coordinate and returns the stored position, which is null until set.
     */
    @Override
    public GeoCoordinate calculateTargetFrom(GeoCoordinate from) {
        return position;
    }

    /**
     * Takes the center distance from GeoCoordinate.calculateDistanceTo, in its units, and
     * subtracts the radius, so the result goes negative inside the area. For example, 120 from the
     * center with radius 50 gives 70, and 30 from the center gives -20. A null position makes the
     * call throw NullPointerException.
     */
    @Override
    public double calculateDistanceFrom(GeoCoordinate from) {
        Double distance = calculateTargetFrom(from).calculateDistanceTo(from);

        // Distance is measured to the edge of the checkpoint area
        if(radius != null) {
            distance -= radius.doubleValue();
        }

        return distance;
    }

    /**
     * Same center distance as calculateDistanceFrom but without the radius subtraction; with
     * radius 50 and 120 from the center it gives 120.
     */
    public double calculateCoordinateDistanceToCheckpointCenter(GeoCoordinate from) {
		return calculateTargetFrom(from).calculateDistanceTo(from);
	}

    /**
     * True only for a non-null, non-empty expression; a string of spaces is not empty and still
     * counts as a requirement.
     */
    public boolean hasKeyRequirement() {
        return requiredKeyExpression != null && !requiredKeyExpression.isEmpty();
    }

    /**
     * Returned as stored to satisfy KeyRequirement; nothing in this class reads it.
     */
    @Override
    public String getSpendKeyExpression() {
        return spendKeyExpression;
    }

    public void setSpendKeyExpression(String spendKeyExpression) {
        this.spendKeyExpression = spendKeyExpression;
    }

    public Number getVisibilityRange()
    {
        return visibilityRange;
    }

    public void setVisibilityRange(Number visibilityRange) {
        this.visibilityRange = visibilityRange;
    }

    /**
     * Null and zero both mean no limit; the comparison uses doubleValue, so 0.0 from a decimal
     * source also counts as none.
     */
    public boolean hasVisibilityRange() {
        return visibilityRange != null && visibilityRange.doubleValue() != 0;
    }
}
