/*
 * Holds a full activity template as a mutable bean: checkpoints and on-demand tasks, map and zone
 * geometry, routing settings, key rules and grants, clans, chat switches and display flags, with
 * plain accessors that store and return references without copying. A few lookup methods scan the
 * checkpoint and on-demand task lists to find a checkpoint or a task by id, and taskById tries
 * checkpoint tasks before on-demand ones. Jackson annotations shape the JSON form: one chat flag
 * is renamed and the startingEdges alias is left out. getSilentMode turns a missing value into 0.
 */
package fi.fennovo.goteam.client.models.backend.activity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.fennovo.goteam.client.keys.KeyRequirement;
import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.CustomMap;
import fi.fennovo.goteam.client.models.backend.CustomPath;
import fi.fennovo.goteam.client.models.backend.GeoPolygon;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityTemplate implements KeyRequirement {

    private boolean allowPhotoSharing;
    /**
     * Has no initialiser, so it is null until setCheckPoints runs; checkpointById,
     * checkpointByTaskId, checkpointTaskById and taskById all loop over it and need it set.
     */
    private List<Checkpoint> checkPoints;
    private List<Long> customMaps;
    /**
     * Held as Number, like discoveryRange and personalTimeLimit, so the stored value may be any
     * numeric subclass or null.
     */
    private Number customMapOpacity;
    private String description;
    private DataChunk descriptionPicture;
    private Number discoveryRange;
    private boolean enableMapView;
    private boolean enableShowTeams;
    private String fieldCheckPassword;
    private GeoPolygon finishArea;
    private List<GeoPolygon> forbiddenZones;
    private boolean hasCurrentlyActiveGames;
    private boolean hideDistance;
    private boolean hideFeedbackView;
    private boolean hideRanking;
    private boolean hideRankingList;
    private boolean hideScores;
    /**
     * A boxed Long, so the id is null until set, unlike the primitive id of ActivityDescription.
     */
    private Long id;
    private String name;
    private boolean noGpsGame;
    private boolean offline;
    /**
     * Also null until set; ondemandTaskById iterates it, and taskById falls back to it.
     */
    private List<Task> onDemandTasks;
    private GeoPolygon startArea;
    private String startRoutingInstructions;
    /**
     * Kept as a raw string; compare it with RoutingType.eq, which matches a constant name exactly.
     */
    private String startRoutingType;
    private List<Connection> startingEdges;
    private boolean teamAutolaunch;
    private GeoPolygon zone;

    /**
     * Both offsets start at 0 and change only through their setters.
     */
    private double latOffset = 0;
    private double lonOffset = 0;

    /**
     * The collections initialised here and below (requiredKeyIds, keyGrants, requiredKeys, clans,
     * clanKeyIds, activityKeyIds, customMapsList) are non-null until a setter passes null, whereas
     * checkPoints, customMaps, forbiddenZones, onDemandTasks, startingEdges, customPaths and
     * shownKeyIds start null.
     */
    private List<Long> requiredKeyIds = new ArrayList<>();
    private String requiredKeyExpression;
    private String spendKeyExpression;
    private List<KeyGrant> keyGrants = new ArrayList<>();
    private Map<Long, Key> requiredKeys = new HashMap<>();
    private List<CustomPath> customPaths;

    /**
     * Nullable box; getSilentMode reads null as 0.
     */
    private Integer silentMode;

    private Number personalTimeLimit;

    private List<Clan> clans = new ArrayList<>();

    /**
     * Unlike clanKeyIds and activityKeyIds below, this list has no initialiser and may be null.
     */
    private List<Long> shownKeyIds;
    private List<Long> clanKeyIds = new ArrayList<>();
    private List<Long> activityKeyIds = new ArrayList<>();

    @JsonProperty("disableChat")
    private boolean disableControllerChat;

    private boolean disableClanChat;

    private boolean disableActivityChat;

    /**
     * Holds CustomMap objects, apart from the customMaps id list; addCustomMap appends here and
     * leaves customMaps untouched.
     */
    private List<CustomMap> customMapsList = new ArrayList<>();

    private boolean showOnlyClanMembers;


    /**
     * Constant names matching values of the startRoutingType string; the field itself stays a
     * String.
     */
    public enum RoutingType {
        AUTOMATIC, TEAM, ANSWER, PRIORITIZED;
        /**
         * Compares this constant's name with the given string, case-sensitively; a null or
         * differently cased string gives false, e.g. TEAM.eq("TEAM") is true but TEAM.eq("team")
         * is false.
         */
        public boolean eq(String reqType) {
            return name().equals(reqType);
        }
    }

    public List<Checkpoint> getCheckPoints() {
        return checkPoints;
    }

    public void setCheckPoints(List<Checkpoint> checkPoints) {
        this.checkPoints = checkPoints;

    }

    public List<Long> getCustomMaps() {
        return customMaps;
    }

    public void setCustomMaps(List<Long> customMaps) {
        this.customMaps = customMaps;
    }

    public Number getCustomMapOpacity() {
        return customMapOpacity;
    }

    public void setCustomMapOpacity(Number customMapOpacity) {
        this.customMapOpacity = customMapOpacity;
    }


    public List<CustomMap> getCustomMapsList() {
        return customMapsList;
    }

    public void setCustomMapsList(List<CustomMap> customMapsList) {
        this.customMapsList = customMapsList;
    }
    /**
     * Appends to the current list, so customMapsList must be non-null; after
     * setCustomMapsList(null) this throws NullPointerException.
     */
    public void addCustomMap(CustomMap customMap) {
        this.customMapsList.add(customMap);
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

    public Number getDiscoveryRange() {
        return discoveryRange;
    }

    public void setDiscoveryRange(Number discoveryRange) {
        this.discoveryRange = discoveryRange;
    }

    public boolean getEnableMapView() {
        return enableMapView;
    }

    public void setEnableMapView(boolean enableMapView) {
        this.enableMapView = enableMapView;
    }

    public boolean getEnableShowTeams() {
        return enableShowTeams;
    }

    public void setEnableShowTeams(boolean enableShowTeams) {
        this.enableShowTeams = enableShowTeams;
    }

    public String getFieldCheckPassword() {
        return fieldCheckPassword;
    }

    public void setFieldCheckPassword(String fieldCheckPassword) {
        this.fieldCheckPassword = fieldCheckPassword;
    }

    public GeoPolygon getFinishArea() {
        return finishArea;
    }

    public void setFinishArea(GeoPolygon finishArea) {
        this.finishArea = finishArea;
    }

    public List<GeoPolygon> getForbiddenZones() {
        return forbiddenZones;
    }

    public void setForbiddenZones(List<GeoPolygon> forbiddenZones) {
        this.forbiddenZones = forbiddenZones;
    }

    public boolean getHasCurrentlyActiveGames() {
        return hasCurrentlyActiveGames;
    }

    public void setHasCurrentlyActiveGames(boolean hasCurrentlyActiveGames) {
        this.hasCurrentlyActiveGames = hasCurrentlyActiveGames;
    }

    public boolean getHideDistance() {
        return hideDistance;
    }

    public void setHideDistance(boolean hideDistance) {
        this.hideDistance = hideDistance;
    }


    public boolean getHideFeedbackView() {
        return hideFeedbackView;
    }

    public void setHideFeedbackView(boolean hideFeedbackView) {
        this.hideFeedbackView = hideFeedbackView;
    }

    public boolean getHideRanking() {
        return hideRanking;
    }

    public void setHideRanking(boolean hideRanking) {
        this.hideRanking = hideRanking;
    }
    public boolean getHideRankingList() {
        return hideRankingList;
    }
    public void setHideRankingList(boolean hideRankingList) {
        this.hideRankingList = hideRankingList;
    }

    public boolean getHideScores() {
        return hideScores;
    }

    public void setHideScores(boolean hideScores) {
        this.hideScores = hideScores;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getNoGpsGame() {
        return noGpsGame;
    }

    public void setNoGpsGame(boolean noGpsGame) {
        this.noGpsGame = noGpsGame;
    }

    public boolean getOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public List<Task> getOnDemandTasks() {
        return onDemandTasks;
    }

    public void setOnDemandTasks(List<Task> onDemandTasks) {
        this.onDemandTasks = onDemandTasks;
    }

    public GeoPolygon getStartArea() {
        return startArea;
    }

    public void setStartArea(GeoPolygon startArea) {
        this.startArea = startArea;

    }

    public String getStartRoutingInstructions() {
        return startRoutingInstructions;
    }

    public void setStartRoutingInstructions(String startRoutingInstructions) {
        this.startRoutingInstructions = startRoutingInstructions;
    }

    public String getStartRoutingType() {
        return startRoutingType;
    }

    public void setStartRoutingType(String startRoutingType) {
        this.startRoutingType = startRoutingType;
    }

    public List<Connection> getStartingEdges() {
        return startingEdges;
    }

    public void setStartingEdges(List<Connection> startingEdges) {
        this.startingEdges = startingEdges;
    }

    public boolean getTeamAutolaunch() {
        return teamAutolaunch;
    }

    public void setTeamAutolaunch(boolean teamAutolaunch) {
        this.teamAutolaunch = teamAutolaunch;
    }

    public GeoPolygon getZone() {
        return zone;
    }

    public void setZone(GeoPolygon zone) {
        this.zone = zone;
    }

    public double getLatOffset() {
        return latOffset;
    }

    public void setLatOffset(double offset) {
        this.latOffset = offset;
    }

    public double getLonOffset() {
        return lonOffset;
    }

    public void setLonOffset(double offset) {
        this.lonOffset = offset;
    }

    @JsonIgnore
    public List<Connection>  getStartingConnections() {
        return startingEdges;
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
    public Map<Long, Key> getRequiredKeys() {
        return requiredKeys;
    }

    @Override
    public void setRequiredKeys(Map<Long, Key> requiredKeys) {
        this.requiredKeys = requiredKeys;
    }

    public boolean getAllowPhotoSharing() {
        return allowPhotoSharing;
    }

    public void setAllowPhotoSharing(boolean allowPhotoSharing) {
        this.allowPhotoSharing = allowPhotoSharing;
    }

    /**
     * Linear scan returning the first checkpoint whose id matches, or null when none does; with
     * duplicate ids the earlier entry wins.
     */
    public Checkpoint checkpointById(long checkPointId) {
        for (Checkpoint checkpoint : checkPoints) {
            if (checkpoint.getId() == checkPointId) return checkpoint;
        }
        return null;

    }
    /**
     * Skips checkpoints without a task, then returns the first whose task id equals taskId, or
     * null.
     */
    public Checkpoint checkpointByTaskId(long taskId) {
        for (Checkpoint checkpoint : checkPoints) {
            if (checkpoint.getTask() != null && checkpoint.getTask().getId() == taskId) return checkpoint;
        }
        return null;

    }

    /**
     * Same first-match scan over on-demand tasks; returns null on a miss and needs onDemandTasks
     * set.
     */
    public Task ondemandTaskById(long taskId) {
        for (Task task : onDemandTasks) {
            if (task.getId() == taskId) return task;
        }
        return null;
    }

    /**
     * Returns the task itself rather than its checkpoint, using the same scan as
     * checkpointByTaskId.
     */
    public Task checkpointTaskById(long taskId) {
        for (Checkpoint checkpoint : checkPoints) {
            if (checkpoint.getTask() != null && checkpoint.getTask().getId() == taskId) return checkpoint.getTask();
        }
        return null;
    }

    /**
     * Checkpoint tasks take precedence: if a checkpoint task and an on-demand task share id 7,
     * taskById(7) returns the checkpoint one, and onDemandTasks is scanned only when no checkpoint
     * task matches; null means neither list holds the id.
     */
    public Task taskById(long taskId) {
        Task task = checkpointTaskById(taskId);
        if (task == null) {
            task = ondemandTaskById(taskId);
        }
        return task;
    }

    public List<CustomPath> getCustomPaths() {
        return customPaths;
    }

    public void setCustomPaths(List<CustomPath> customPaths) {
        this.customPaths = customPaths;
    }

    /**
     * Never returns null: an unset value reads as 0, and a stored 2 reads as 2.
     */
    public Integer getSilentMode() {
        return  silentMode != null ? silentMode.intValue() : 0;
    }

    public void setSilentMode(Integer silentMode) {
        this.silentMode = silentMode;
    }

    /**
     * May be null; unlike silentMode it gets no default on read.
     */
    public Number getPersonalTimeLimit() {
        return personalTimeLimit;
    }

    public void setPersonalTimeLimit(Number personalTimeLimit) {
        this.personalTimeLimit = personalTimeLimit;
    }

    public List<Clan> getClans() {
        return clans;
    }

    public void setClans(List<Clan> clans) {
        this.clans = clans;
    }

    public List<Long> getShownKeyIds() {
        return shownKeyIds;
    }

    public void setShownKeyIds(List<Long> shownKeyIds) {
        this.shownKeyIds = shownKeyIds;
    }

    @Override
    public String getSpendKeyExpression() {
        return spendKeyExpression;
    }

    public void setSpendKeyExpression(String spendKeyExpression) {
        this.spendKeyExpression = spendKeyExpression;
    }

    public List<Long> getClanKeyIds() {
        return clanKeyIds;
    }

    public void setClanKeyIds(List<Long> clanKeyIds) {
        this.clanKeyIds = clanKeyIds;
    }

    public List<Long> getActivityKeyIds() {
        return activityKeyIds;
    }

    public void setActivityKeyIds(List<Long> activityKeyIds) {
        this.activityKeyIds = activityKeyIds;
    }

    /**
     * Reads the field that JSON calls disableChat.
     */
    public boolean getDisableControllerChat() {
        return disableControllerChat;
    }

    public void setDisableControllerChat(boolean disableControllerChat) {
        this.disableControllerChat = disableControllerChat;
    }

    public boolean getDisableClanChat() {
        return disableClanChat;
    }

    public void setDisableClanChat(boolean disableClanChat) {
        this.disableClanChat = disableClanChat;
    }

    public boolean getDisableActivityChat() {
        return disableActivityChat;
    }


    public void setDisableActivityChat(boolean disableActivityChat) {
        this.disableActivityChat = disableActivityChat;
    }

    /**
     * Starts false, like the other primitive flags, until the setter changes it.
     */
    public boolean getShowOnlyClanMembers() {
        return showOnlyClanMembers;
    }

    public void setShowOnlyClanMembers(boolean showOnlyClanMembers) {
        this.showOnlyClanMembers = showOnlyClanMembers;
    }

}
