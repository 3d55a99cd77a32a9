// Stand-in for Google Maps (not available here): a marker kept by GoogleMap; it is not drawn.
package com.google.android.gms.maps.model;

/**
 * The constructor copies position, icon, anchor and visibility from the options and throws
 * IllegalArgumentException without a position; title and snippet start null, and each setter only
 * stores its value.
 */
public final class Marker {
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private boolean mVisible;

    public Marker(String id, MarkerOptions options) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("marker position is not set");
        }
        mId = id;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mVisible = options.mVisible;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
