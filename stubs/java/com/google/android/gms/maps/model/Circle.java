// Stand-in for Google Maps (not available here): a circle kept by GoogleMap; it is not drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<Circle> mOwner;
    private LatLng mCenter;
    private double mRadius;
    private final int mFillColor;
    private final int mStrokeColor;
    private final float mStrokeWidth;
    private final float mZIndex;
    private boolean mVisible = true;

    /**
     * owner is the map's list of circles, which remove() takes this circle out of.
     */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        if (options.mCenter == null) {
            throw new IllegalArgumentException("circle center is not set");
        }
        mOwner = owner;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mFillColor = options.mFillColor;
        mStrokeColor = options.mStrokeColor;
        mStrokeWidth = options.mStrokeWidth;
        mZIndex = options.mZIndex;
    }

    public void remove() {
        mOwner.remove(this);
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
