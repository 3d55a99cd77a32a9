// Stand-in for Google Maps (not available here): where the map camera looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
        // Tilt goes unchecked, whereas Google Maps throws IllegalArgumentException outside 0 to
        // 90.
        this.tilt = tilt;
        // Bearing is kept in 0..360 like the Maps API does.
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}
