/*
 * Classifies each new position as inside a forbidden zone, outside the activity zone or inside it.
 * The result goes into the shared out-of-zone data, and an event is posted. Forbidden zones are
 * checked first, and the first one containing the position wins. An out-of-zone event is posted on
 * every update while the team is out. A back-to-valid event is posted only when the stored state
 * changes back to inside.
 */
package fi.fennovo.goteam.client.actions;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.events.BackToValidActivityZoneEvent;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.OutOfActivityZoneEvent;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.GeoPolygon;
import fi.fennovo.goteam.client.models.runtime.OutOfActivityZoneData;

public class OutOfActivityZoneAction extends Action {

    public void onEvent(CoordinateUpdatedEvent event) {
        GeoCoordinate coordinate = event.getObject();
        for (GeoPolygon zone : mActivity.getTemplate().getForbiddenZones()) {
            if (zone.containsCoordinate(coordinate)) {
                postOutEvent(OutOfActivityZoneData.TeamLocationType.InsideForbiddenZone, zone, coordinate);
                return;
            }
        }
        GeoPolygon zone = mActivity.getTemplate().getZone();
        // A null activity zone sets no outer boundary, so the position is then treated as inside
        // unless a forbidden zone matched.
        if (zone != null && !zone.containsCoordinate(coordinate)) {
            postOutEvent(OutOfActivityZoneData.TeamLocationType.OutsideActivityZone, zone, coordinate);
        } else if (mActivityData.getOutsideOfActivityZoneData().getTeamLocationType() != OutOfActivityZoneData.TeamLocationType.InsideActivityZone) {
            mActivityData.getOutsideOfActivityZoneData().setTeamLocationType(OutOfActivityZoneData.TeamLocationType.InsideActivityZone);
            EventBus.getDefault().post(new BackToValidActivityZoneEvent());
        }
    }

    private void postOutEvent(OutOfActivityZoneData.TeamLocationType type, GeoPolygon zone, GeoCoordinate coord) {
        mActivityData.getOutsideOfActivityZoneData().setTeamLocationType(type);
        // The nearest edge point is taken from the zone that triggered the event, which for a
        // forbidden zone is that forbidden zone's edge.
        mActivityData.getOutsideOfActivityZoneData().setClosestPointInsideActivityZone(zone.calculateNearestEdgePoint(coord));
        EventBus.getDefault().post(new OutOfActivityZoneEvent(mActivityData.getOutsideOfActivityZoneData()));
    }
}
