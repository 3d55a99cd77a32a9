// Stand-in for Google Maps (not available here): how a new polygon looks.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * addAll appends to mPoints, so repeated calls accumulate points; Polygon copies the list when
 * built, so later calls don't change it.
 */
public final class PolygonOptions {
    final List<LatLng> mPoints = new ArrayList<LatLng>();
    int mFillColor = Color.TRANSPARENT;
    int mStrokeColor = Color.BLACK;
    float mStrokeWidth = 10f;
    float mZIndex;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
