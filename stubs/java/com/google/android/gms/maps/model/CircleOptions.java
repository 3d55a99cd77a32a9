// Stand-in for Google Maps (not available here): how a new circle looks.
package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * Each setter stores one field and returns this; Circle copies the fields when built and throws if
 * no center was set.
 */
public final class CircleOptions {
    LatLng mCenter;
    double mRadius;
    int mFillColor = Color.TRANSPARENT;
    int mStrokeColor = Color.BLACK;
    float mStrokeWidth = 10f;
    float mZIndex;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /** Radius in meters. */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
