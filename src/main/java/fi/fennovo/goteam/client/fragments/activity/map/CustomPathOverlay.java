/*
 * Draws every custom path of the activity template as a polyline once the map instance exists.
 * Each path's stored value is parsed by Helpers.toObject into a JSON node that is iterated as a
 * list of point objects with lat and lng fields. The colour comes from the path or a fixed
 * fallback. The polylines are added once and are not updated or removed afterwards.
 */
package fi.fennovo.goteam.client.fragments.activity.map;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import fi.fennovo.goteam.client.Helpers;

import java.util.ArrayList;
import java.util.List;

public class CustomPathOverlay extends MapHelper {

    /**
     * Polyline width in screen pixels.
     */
    private static final float CUSTOM_PATH_WIDTH = 6f;

    @Override
    public void onMapCreate(){
        super.onMapCreate();

        if(getActivity().getTemplate().getCustomPaths() != null) {
            for (int i = 0; i < getActivity().getTemplate().getCustomPaths().size(); i++) {
                // The polyline is added without points and filled in below; zIndex 2 puts it above
                // lower layers such as the forbidden zones at 1.
                Polyline mCustomPathOverlay =
                        getMap().addPolyline(new PolylineOptions()
                                .color(Color.parseColor(getActivity().getTemplate().getCustomPaths().get(i).getColor() != null ?
                                        getActivity().getTemplate().getCustomPaths().get(i).getColor() : "#18A5BD"))
                                .width(CUSTOM_PATH_WIDTH)
                                .zIndex(2f));
                // The parsed node is iterated element by element, so it has to be an array of
                // point objects.
                JsonNode pathPointsNode = Helpers.toObject(getActivity().getTemplate().getCustomPaths().get(i).getPath());
                List<LatLng> pathPointsList = new ArrayList<LatLng>();
                for (JsonNode pathPointObj : pathPointsNode) {
                    // Each point contributes one LatLng in array order, which is also the drawing
                    // order of the line.
                    pathPointsList.add(new LatLng(pathPointObj.get("lat").asDouble(), pathPointObj.get("lng").asDouble()));
                }
                mCustomPathOverlay.setPoints(pathPointsList);
                mCustomPathOverlay.setVisible(true);
            }
        }
    }
}
