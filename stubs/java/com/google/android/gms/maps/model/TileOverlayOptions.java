// Stand-in for Google Maps (not available here): how a new tile overlay is set up.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider mTileProvider;
    float mZIndex;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        mTileProvider = provider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}
