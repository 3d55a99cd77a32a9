/*
 * Draws the activity zone, start area, finish area and forbidden zones from the activity template
 * as filled polygons and shows or hides them according to the view model's flags. Each polygon is
 * created the first time its flag is on and the template has the geometry; after that only its
 * visibility changes, so later changes to the template geometry are not redrawn. Updates happen on
 * resume and on model updates while the fragment is resumed.
 */
package fi.fennovo.goteam.client.fragments.activity.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.GeoPolygon;

import java.util.ArrayList;
import java.util.List;

public class MapPolygonManager extends MapHelper {

    private Polygon mActivityZonePoly = null;
    private Polygon mStartZonePoly = null;
    private Polygon mFinishZonePoly = null;
    /**
     * Filled once with one polygon per forbidden zone.
     */
    private List<Polygon> mForbiddenZonePolygons = new ArrayList<Polygon>();

    /**
     * Outline width in screen pixels.
     */
    private static final float ZONE_LINE_WIDTH = 2f;


    @Override
    public void onResume(){
        super.onResume();
        update();
    }


    @Override
    public void onModelUpdate(){
        super.onModelUpdate();
        if(isResumed())
            update();
    }


    private void update(){
        // Call order does not affect stacking; the zIndex values do: forbidden zones 1, activity
        // zone 4, start and finish areas 5.
        updateActivityZoneOverlay();
        updateFinishZoneOverlay();
        updateStartZoneOverlay();
        updateForbiddenZoneOverlays();
    }


    private void updateActivityZoneOverlay() {
        GeoPolygon polygon = getActivity().getTemplate().getZone();
        // Creation needs both the flag and a zone in the template; with the flag off nothing is
        // created yet.
        if(getModel().getShowActivityZone() && polygon != null){
            if(mActivityZonePoly == null)
                mActivityZonePoly = createPolygon(polygon, R.color.map_activity_zone, 4);
        }

        // Visibility follows the flag on each update once the polygon exists.
        if(mActivityZonePoly != null)
            mActivityZonePoly.setVisible(getModel().getShowActivityZone());
    }


    private void updateStartZoneOverlay() {
        GeoPolygon polygon = getActivity().getTemplate().getStartArea();
        if(getModel().getShowStartZone() && polygon != null){
            if(mStartZonePoly == null)
                mStartZonePoly = createPolygon(polygon, R.color.map_start_zone, 5);
        }

        if(mStartZonePoly != null)
            mStartZonePoly.setVisible(getModel().getShowStartZone());
    }


    private void updateFinishZoneOverlay() {
        GeoPolygon polygon = getActivity().getTemplate().getFinishArea();
        if(getModel().getShowFinishZone() && polygon != null){
            if(mFinishZonePoly == null)
                mFinishZonePoly = createPolygon(polygon, R.color.map_finish_zone, 5);
        }

        if(mFinishZonePoly != null)
            mFinishZonePoly.setVisible(getModel().getShowFinishZone());
    }


    private void updateForbiddenZoneOverlays() {
        List<GeoPolygon> polygons = getActivity().getTemplate().getForbiddenZones();
        if(getModel().getShowForbiddenZones() && polygons != null){
            // An empty template list leaves this list empty, so creation is tried again on each
            // update.
            if(mForbiddenZonePolygons.isEmpty()){
                for (GeoPolygon forbiddenZone : getActivity().getTemplate().getForbiddenZones()) {
                    Polygon poly = createPolygon(forbiddenZone, R.color.map_forbidden_zone, 1);
                    mForbiddenZonePolygons.add(poly);
                }
            }
        }

        for(Polygon poly : mForbiddenZonePolygons)
            poly.setVisible(getModel().getShowForbiddenZones());
    }


    /**
     * Fill and outline share one colour from the resources; any transparency comes from that
     * colour resource.
     */
    private com.google.android.gms.maps.model.Polygon createPolygon(GeoPolygon polygon, int colorRes, float zIndex){
        int color = getMapViewFragment().getResources().getColor(colorRes);
        List<LatLng> coordinates = createCoordinateListForZonePolygon(polygon);

        return getMap().addPolygon(new PolygonOptions()
                        .addAll(coordinates)
                        .fillColor(color)
                        .strokeColor(color)
                        .strokeWidth(ZONE_LINE_WIDTH)
                        .zIndex(zIndex)
        );
    }


    /**
     * Corners are copied in order; Google Maps closes the ring itself, so the first corner need
     * not be repeated.
     */
    private static List<LatLng> createCoordinateListForZonePolygon(GeoPolygon polygon) {
        final List<GeoCoordinate> corners = polygon.getCorners();
        List<LatLng> zone = new ArrayList<LatLng>(corners.size());

        for (GeoCoordinate corner : corners) {
            zone.add(corner.asLatLng());
        }

        return zone;
    }

}
