/*
 * Stores a snapshot of the map camera (centre, zoom, tilt and bearing) along with a follow-team
 * flag. setFrom copies every camera value from a Google Maps CameraPosition, and the plain setters
 * let Jackson restore the same values. isSet reports whether a centre has been recorded yet.
 */
package fi.fennovo.goteam.client.models.runtime;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.CameraPosition;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;

public class MapData {
    // Center coordinate of the map
    private GeoCoordinate centerCoordinate = null;
    private float zoomLevel = 0;

    // Map tilt angle
    private float tilt = 0;

    // Map bearing
    private float bearing = 0;

    // True if map follows the team
    private boolean followTeam;

    public MapData() {
    }

    /**
     * Without this annotation, Jackson would treat setFrom as the setter of a property named
     * "from".
     */
    @JsonIgnore
    public void setFrom(CameraPosition camera) {
        // An existing coordinate is updated in place, so an object obtained earlier from
        // getCenterCoordinate changes too.
        if (centerCoordinate == null) {
            centerCoordinate = new GeoCoordinate();
        }
        centerCoordinate.set(camera.target);
        zoomLevel = camera.zoom;
        tilt = camera.tilt;
        bearing = camera.bearing;
    }

    public GeoCoordinate getCenterCoordinate() {
        return centerCoordinate;
    }

    public void setCenterCoordinate(GeoCoordinate centerCoordinate) {
        this.centerCoordinate = centerCoordinate;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public float getTilt() {
        return tilt;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /**
     * This becomes false again if setCenterCoordinate is given null.
     */
    public boolean isSet() {
        return centerCoordinate != null;
    }

    public boolean getFollowTeam() {
        return followTeam;
    }

    public void setFollowTeam(boolean followTeam) {
        this.followTeam = followTeam;
    }
}
