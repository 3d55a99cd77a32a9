/*
 * Holds one activity's descriptive data as a mutable bean: ids, texts, a passcode, key
 * requirements, a zone and display flags, each exposed through a plain getter and setter with no
 * checks. The interface overrides return these fields as stored, so whatever a setter puts in is
 * what callers through Descriptive or KeyRequirement get back. Jackson's @JsonIgnore keeps the
 * server reference and the getActivityId alias out of the JSON form, while every other getter and
 * setter pair forms a property.
 */
package fi.fennovo.goteam.client.models.backend.activity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fi.fennovo.goteam.client.keys.KeyRequirement;
import fi.fennovo.goteam.client.models.backend.GeoPolygon;
import fi.fennovo.goteam.client.models.backend.keys.Key;
import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.protocols.Descriptive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityDescription implements Descriptive, KeyRequirement {

    /**
     * Primitive, so it reads 0 until setId runs; getId and getActivityId both return this same
     * value.
     */
    private long id;
    private long templateId;
    private Long descriptionPictureId;
    private String name;
    private String description;
    private String passcode;
    private Long themeId;
    private String qrkey;
    /**
     * Starts as an empty list, so getRequiredKeyIds returns non-null until a setter stores null;
     * the setter keeps the caller's list itself, not a copy.
     */
    private List<Long> requiredKeyIds = new ArrayList<>();
    private String requiredKeyExpression;
    private String spendKeyExpression;
    /**
     * Empty by default like the id list, and getRequiredKeys hands out this live map, so changes a
     * caller makes to it show up here.
     */
    private Map<Long, Key> requiredKeys = new HashMap<>();
    private boolean incognito;
    /**
     * Starts at -1 rather than the float default 0, and keeps that value until setDiscoveryRange
     * is called.
     */
    private float discoveryRange = -1;
    private GeoPolygon zone;
    /**
     * Defaults to true, unlike incognito and hideRankingList, which start false.
     */
    private boolean visibleInMobileApp = true;
    private boolean hideRankingList;

    /**
     * Filled only through setActivityServer, so it stays null until client code calls that.
     */
    private ActivityServer activityServer;


    @Override
    public long getId() {
        return id;
    }

    @JsonIgnore
    public long getActivityId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public Long getDescriptionPictureId() {
        return descriptionPictureId;
    }

    public void setDescriptionPictureId(Long descriptionPictureId) {
        this.descriptionPictureId = descriptionPictureId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public Long getThemeId() {
        return themeId;
    }

    public void setThemeId(Long themeId) {
        this.themeId = themeId;
    }

    public String getQrkey() {
        return qrkey;
    }

    public void setQrkey(String qrkey) {
        this.qrkey = qrkey;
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

    @Override
    public Map<Long, Key> getRequiredKeys() {
        return requiredKeys;
    }

    @Override
    public void setRequiredKeys(Map<Long, Key> requiredKeys) {
        this.requiredKeys = requiredKeys;
    }

    @Override
    public boolean getIncognito() {
        return incognito;
    }

    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
    }

    public boolean getHideRankingList() {
        return hideRankingList;
    }
    public void setHideRankingList(boolean hideRankingList) {
        this.hideRankingList = hideRankingList;
    }

    public float getDiscoveryRange() {
        return discoveryRange;
    }

    public void setDiscoveryRange(float discoveryRange) {
        this.discoveryRange = discoveryRange;
    }

    public GeoPolygon getZone() {
        return zone;
    }

    public void setZone(GeoPolygon zone) {
        this.zone = zone;
    }

    public boolean getVisibleInMobileApp() {
        return visibleInMobileApp;
    }

    public void setVisibleInMobileApp(boolean visibleInMobileApp) {
        this.visibleInMobileApp = visibleInMobileApp;
    }

    @Override
    public String getSpendKeyExpression() {
        return spendKeyExpression;
    }
    public void setSpendKeyExpression(String spendKeyExpression) {
        this.spendKeyExpression = spendKeyExpression;
    }

    /**
     * Ignored together with the setter below, so JSON neither writes nor fills this reference and
     * it lives only in memory.
     */
    @JsonIgnore
    public ActivityServer getActivityServer() {
        return activityServer;
    }

    @JsonIgnore
    public void setActivityServer(ActivityServer activityServer) {
        this.activityServer = activityServer;
    }

}
