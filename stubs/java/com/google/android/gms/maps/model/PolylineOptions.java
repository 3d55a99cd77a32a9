// Stand-in for Google Maps (not available here): how a new polyline looks.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Each add appends one point; Polyline copies the list when it is built.
 */
public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<LatLng>();
    int mColor = Color.BLACK;
    float mWidth = 10f;
    float mZIndex;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
