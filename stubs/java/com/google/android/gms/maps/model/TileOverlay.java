// Stand-in for Google Maps (not available here): a tile overlay kept by GoogleMap; it is not drawn.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider mTileProvider;
    private final float mZIndex;

    public TileOverlay(TileOverlayOptions options) {
        if (options.mTileProvider == null) {
            throw new IllegalArgumentException("tile provider is not set");
        }
        mTileProvider = options.mTileProvider;
        mZIndex = options.mZIndex;
    }
}
