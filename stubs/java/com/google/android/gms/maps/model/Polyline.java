// Stand-in for Google Maps (not available here): a polyline kept by GoogleMap; it is not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;
    private final float mZIndex;
    private boolean mVisible = true;

    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mZIndex = options.mZIndex;
    }

    /** The list is copied, as the Maps API does. */
    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<LatLng>(points);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
