// Stand-in for Google Maps (not available here): the source of a tile overlay's images.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile at that place; null would mean "try again later". */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
