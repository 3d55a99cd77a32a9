/*
 * A mutable latitude/longitude pair with conversions to and from the Maps LatLng and an Android
 * Location. It adds spherical geometry: haversine distance, initial bearing, and the destination
 * point for a given bearing and distance. randomNearbyCoordinate builds on
 * calculateCoordinateInBearing. All formulas share EARTH_RADIUS, so distances from one method
 * match those of another.
 */
package fi.fennovo.goteam.client.models.backend;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import fi.fennovo.goteam.client.models.runtime.Heading;

/**
 * A point in degrees. Distances are metres and bearings compass degrees (0 = north, 90 = east)
 * on a spherical earth.
 */
public class GeoCoordinate {

    /**
     * Mean earth radius in metres; every distance computed here scales linearly with it.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private double latitude;
    private double longitude;

    public GeoCoordinate() {
    }

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void set(LatLng latLng) {
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public LatLng asLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Only latitude and longitude are written; the other fields of location keep their values.
     */
    public void copyTo(Location location) {
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public double calculateDistanceTo(GeoCoordinate other) {
        double phi1 = Math.toRadians(latitude);
        double phi2 = Math.toRadians(other.latitude);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(other.longitude - longitude);
        // a is the squared half-chord between the points, in [0,1]; atan2 of sqrt(a) and sqrt(1-a)
        // stays accurate for both tiny and near-antipodal separations. For example, points one
        // degree of latitude apart give about 111195 m.
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Initial great-circle bearing towards other, in [0,360).
     */
    public Heading calculateBearingTo(GeoCoordinate other) {
        double phi1 = Math.toRadians(latitude);
        double phi2 = Math.toRadians(other.latitude);
        double dLambda = Math.toRadians(other.longitude - longitude);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        // atan2 yields (-180,180]; adding 360 and taking the remainder maps, for example, -90
        // (west) to 270.
        double degrees = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        return new Heading(degrees);
    }

    /**
     * A new coordinate distance metres away from this one along the given compass bearing.
     */
    public GeoCoordinate calculateCoordinateInBearing(double bearing, double distance) {
        // delta is the angular distance in radians; for example, 1000 m gives about 0.000157.
        double delta = distance / EARTH_RADIUS;
        double theta = Math.toRadians(bearing);
        double phi1 = Math.toRadians(latitude);
        double lambda1 = Math.toRadians(longitude);
        double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta)
                + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta));
        double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
        // Normalised to [-180,180).
        double lon = ((Math.toDegrees(lambda2) + 540) % 360) - 180;
        return new GeoCoordinate(Math.toDegrees(phi2), lon);
    }

    /**
     * A new coordinate at a random bearing and a random distance of at most maxDistance metres.
     */
    public GeoCoordinate randomNearbyCoordinate(double maxDistance) {
        // The bearing and the distance are drawn independently and uniformly, each from its own
        // range.
        return calculateCoordinateInBearing(Math.random() * 360, Math.random() * maxDistance);
    }
}
