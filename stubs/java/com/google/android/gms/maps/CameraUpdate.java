// Stand-in for Google Maps (not available here): one camera move, worked out against the map's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    // Web Mercator: at zoom z the world is TILE_DP * 2^z dp wide.
    static final double TILE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final float mZoomBy;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLng target, float zoomBy, LatLngBounds bounds, int padding) {
        mPosition = position;
        mTarget = target;
        mZoomBy = zoomBy;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The camera after this move. width and height are the map's visible pixels (map padding
     * already taken off), density the pixels per dp.
     */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        CameraPosition next;
        if (mPosition != null) {
            next = mPosition;
        } else if (mTarget != null) {
            next = new CameraPosition(mTarget, current.zoom, current.tilt, current.bearing);
        } else if (mBounds != null) {
            next = fitBounds(width, height, density);
        } else {
            next = new CameraPosition(current.target, current.zoom + mZoomBy, current.tilt, current.bearing);
        }
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        return zoom == next.zoom ? next : new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }

    /** The largest zoom at which the bounds fit inside the map less the padding, north up. */
    private CameraPosition fitBounds(int width, int height, float density) {
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");
        }
        double usableWidth = Math.max(1, width - 2 * mPadding);
        double usableHeight = Math.max(1, height - 2 * mPadding);

        double south = mercatorY(mBounds.southwest.latitude);
        double north = mercatorY(mBounds.northeast.latitude);
        double lngSpan = mBounds.northeast.longitude - mBounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0; // crosses the 180th meridian
        }

        double worldPx = TILE_DP * density;
        double zoomX = lngSpan > 0 ? log2(usableWidth / worldPx * 360.0 / lngSpan) : MAX_ZOOM;
        double zoomY = north > south ? log2(usableHeight / worldPx * 2 * Math.PI / (north - south)) : MAX_ZOOM;

        double centerLat = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2)));
        LatLng center = new LatLng(centerLat, mBounds.southwest.longitude + lngSpan / 2);
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0f, 0f);
    }

    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
