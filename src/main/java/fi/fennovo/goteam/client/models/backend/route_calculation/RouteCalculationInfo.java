/*
 * Carries a route calculation request: the current latitude and longitude, the ids of the
 * checkpoints that count as valid targets, and whether those ids came from connections. The two
 * factories build it from a connection list or a checkpoint list and set hasConnections to match.
 */
package fi.fennovo.goteam.client.models.backend.route_calculation;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;

import java.util.ArrayList;
import java.util.List;

public class RouteCalculationInfo {

    private double latitude;
    private double longitude;
    private List<Long> validCheckPoints;
    private boolean hasConnections;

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

    public boolean getHasConnections() {
        return hasConnections;
    }

    public void setHasConnections(boolean hasConnections) {
        this.hasConnections = hasConnections;
    }

    public List<Long> getValidCheckPoints() {
        return validCheckPoints;
    }

    public void setValidCheckPoints(List<Long> validCheckPoints) {
        this.validCheckPoints = validCheckPoints;
    }

    /**
     * Leaves the coordinates at 0.0, the checkpoint list null and hasConnections false.
     */
    public RouteCalculationInfo() {}

    /**
     * Reads latitude and longitude from currentLocation, so it must not be null. Keeps the
     * caller's list object itself rather than a copy.
     */
    public RouteCalculationInfo(GeoCoordinate currentLocation, List<Long> validCheckPoints, boolean hasConnections) {
        this.latitude = currentLocation.getLatitude();
        this.longitude = currentLocation.getLongitude();
        this.validCheckPoints = validCheckPoints;
        this.hasConnections = hasConnections;
    }


    /**
     * Collects each connection's end id in list order, keeping duplicates. An empty list gives an
     * empty id list.
     */
    public static RouteCalculationInfo routeCalculationInfoWithConnections(List<Connection> connections, GeoCoordinate currentLocation)
    {
        List<Long> validCheckpoints = new ArrayList<>();
        for(Connection connection : connections) {
            validCheckpoints.add(connection.getEndId());
        }

        RouteCalculationInfo info = new RouteCalculationInfo(currentLocation, validCheckpoints, true);
        return info;
    }

    /**
     * Collects each checkpoint's own id in list order and sets hasConnections to false.
     */
    public static RouteCalculationInfo routeCalculationInfoWithCheckpoints(List<Checkpoint> checkpoints, GeoCoordinate currentLocation)
    {
        List<Long> validCheckpoints = new ArrayList<>();
        for(Checkpoint checkpoint : checkpoints) {
            validCheckpoints.add(checkpoint.getId());
        }

        RouteCalculationInfo info = new RouteCalculationInfo(currentLocation, validCheckpoints, false);
        return info;
    }
}
