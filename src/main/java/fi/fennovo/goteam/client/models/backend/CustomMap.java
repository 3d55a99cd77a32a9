/*
 * A bean describing a tiled custom map: its identifier, the zoom at which its tiles exist, the
 * lowest zoom to show, and the X and Y tile bounds. Two setters write the same identifier field,
 * so either JSON name fills it.
 */
package fi.fennovo.goteam.client.models.backend;

/**
 * A custom map drawn from tiles. The tile ranges are inclusive and belong to the native zoom
 * level; lower levels are built from them.
 */
public class CustomMap {

    private long identifier;
    private float nativeZoomLevel;
    private float minZoomLevel;
    /**
     * Because the bounds are inclusive, the column count is maxTileX - minTileX + 1; for example,
     * minTileX 12 and maxTileX 15 give 4 columns, and equal bounds give exactly one.
     */
    private int minTileX;
    private int maxTileX;
    private int minTileY;
    private int maxTileY;

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    /**
     * The server calls the identifier "id"; saved copies keep "identifier".
     */
    public void setId(long id) {
        this.identifier = id;
    }

    public float getNativeZoomLevel() {
        return nativeZoomLevel;
    }

    public void setNativeZoomLevel(float nativeZoomLevel) {
        this.nativeZoomLevel = nativeZoomLevel;
    }

    public float getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(float minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public int getMinTileX() {
        return minTileX;
    }

    public void setMinTileX(int minTileX) {
        this.minTileX = minTileX;
    }

    public int getMaxTileX() {
        return maxTileX;
    }

    public void setMaxTileX(int maxTileX) {
        this.maxTileX = maxTileX;
    }

    public int getMinTileY() {
        return minTileY;
    }

    public void setMinTileY(int minTileY) {
        this.minTileY = minTileY;
    }

    public int getMaxTileY() {
        return maxTileY;
    }

    public void setMaxTileY(int maxTileY) {
        this.maxTileY = maxTileY;
    }
}
