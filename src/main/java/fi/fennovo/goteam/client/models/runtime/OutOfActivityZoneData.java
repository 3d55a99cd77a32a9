/*
 * Records whether the team is inside the activity zone, inside a forbidden zone or outside it,
 * together with the closest point inside the zone. As a Target it always points at that stored
 * point, whatever position it is asked about.
 */
package fi.fennovo.goteam.client.models.runtime;

import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.protocols.Target;

public class OutOfActivityZoneData implements Target{
    private TeamLocationType teamLocationType = TeamLocationType.InsideActivityZone;
    private GeoCoordinate closestPointInsideActivityZone = null;

    public enum TeamLocationType {
        InsideActivityZone,
        InsideForbiddenZone,
        OutsideActivityZone
    }

    public OutOfActivityZoneData() {
    }

    public TeamLocationType getTeamLocationType() {
        return teamLocationType;
    }

    public void setTeamLocationType(TeamLocationType teamLocationType) {
        this.teamLocationType = teamLocationType;
    }

    public GeoCoordinate getClosestPointInsideActivityZone() {
        return closestPointInsideActivityZone;
    }

    public void setClosestPointInsideActivityZone(GeoCoordinate closestPointInsideActivityZone) {
        this.closestPointInsideActivityZone = closestPointInsideActivityZone;
    }

    /**
     * The argument is ignored, and the result is null until a closest point has been set.
     */
    @Override
    public GeoCoordinate calculateTargetFrom(GeoCoordinate coord) {
        return closestPointInsideActivityZone;
    }

    /**
     * This throws a NullPointerException while the closest point is null, which is its default
     * state.
     */
    @Override
    public double calculateDistanceFrom(GeoCoordinate coord) {
        return closestPointInsideActivityZone.calculateDistanceTo(coord);
    }
}
