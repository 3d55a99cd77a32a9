// Stand-in for Google Maps (not available here): a polygon kept by GoogleMap; it is not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> mPoints;
    private final int mFillColor;
    private final int mStrokeColor;
    private final float mStrokeWidth;
    private final float mZIndex;
    private boolean mVisible = true;

    public Polygon(PolygonOptions options) {
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mFillColor = options.mFillColor;
        mStrokeColor = options.mStrokeColor;
        mStrokeWidth = options.mStrokeWidth;
        mZIndex = options.mZIndex;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
