// Stand-in for Google Maps (not available here): turns map coordinates into the map view's pixels and back, north up.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    // Web Mercator, as CameraUpdate: the world is this many pixels wide at the camera's zoom.
    private final double mWorldPx;
    private final double mTargetX;
    private final double mTargetY;
    // The view pixel the camera target is drawn at: the middle of the map less its padding.
    private final double mCenterX;
    private final double mCenterY;

    /**
     * The camera's tilt and bearing are ignored, whereas Google Maps rotates and tilts its
     * projection with them.
     */
    Projection(CameraPosition camera, float density, double centerX, double centerY) {
        mWorldPx = CameraUpdate.TILE_DP * density * Math.pow(2, camera.zoom);
        mTargetX = worldX(camera.target.longitude);
        mTargetY = worldY(camera.target.latitude);
        mCenterX = centerX;
        mCenterY = centerY;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(mCenterX + worldX(location.longitude) - mTargetX),
                (int) Math.round(mCenterY + worldY(location.latitude) - mTargetY));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - mCenterX + mTargetX;
        double y = point.y - mCenterY + mTargetY;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(2 * Math.PI * (0.5 - y / mWorldPx))));
        return new LatLng(latitude, x / mWorldPx * 360.0 - 180.0);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * mWorldPx;
    }

    private double worldY(double latitude) {
        return (0.5 - CameraUpdate.mercatorY(latitude) / (2 * Math.PI)) * mWorldPx;
    }
}
