/*
 * Supplies image tiles for a Google Maps tile overlay from a custom map whose tiles are stored on
 * the device. onMapCreate registers this object as the overlay's tile provider, but only when an
 * identifier was given. The map then calls getTile for each tile coordinate and zoom it needs.
 * getTile finds the custom map in the activity template and then reads the stored tile file, or
 * asks MapTileCreator to build a tile for zooms above the stored level. A missing map, a missing
 * file, a failed load or undecodable bytes each yield NO_TILE instead of an error.
 */
package fi.fennovo.goteam.client.fragments.activity.map;

import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.backend.CustomMap;
import fi.fennovo.goteam.client.models.runtime.BinData;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.utilities.MapTileCreator;

/**
 * Renders a custom map as a tile overlay
 */
public class CustomMapTileOverlay extends MapHelper implements TileProvider {

    /**
     * Identifier of the template's custom map to draw; when it is null, no overlay is added.
     */
    private final Long id;
    /**
     * Stacking order of the overlay relative to other map layers.
     */
    private final float zIndex;

    public CustomMapTileOverlay(Long id, float zIndex){
        this.id = id;
        this.zIndex = zIndex;
    }

    @Override
    public void onMapCreate(){
        super.onMapCreate();

        // With no identifier, the provider is never registered, so getTile is not called by the
        // map through this path.
        if(id != null){
            getMap().addTileOverlay(new TileOverlayOptions()
                    .zIndex(zIndex)
                    .tileProvider(this));
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        CustomMap customMap = null;
        // The template list is searched again on every tile request, so the lookup reflects the
        // template as it is at that moment.
        for (CustomMap m : getActivity().getTemplate().getCustomMapsList()){
            if (m.getIdentifier() == id){
                customMap = m;
                break;
            }
        }

        Tile result;
        if (customMap == null){
            result = NO_TILE;
        } else {
            // Zoom levels above the stored native level are scaled up from stored tiles
            int nativeZoomLevel = (int) customMap.getNativeZoomLevel() - 1;
            // Example: a native zoom level of 16 gives nativeZoomLevel 15, so zoom 15 reads a
            // stored file while zoom 16 and above are built by MapTileCreator.
            if (zoom > nativeZoomLevel) {
                result = MapTileCreator.createZoomedMapTile(x, y, zoom, nativeZoomLevel, getHostFragment().getDataProvider(), customMap.getIdentifier());
                // A null from the creator is turned into NO_TILE so the map gets a definite answer
                // for this tile.
                if (result == null) {
                    result = NO_TILE;
                }
            } else {
                FileHandle tile = getHostFragment().getDataProvider().getMapTile(x, y, zoom, customMap.getIdentifier());
                if (!tile.exists()) {
                    result = NO_TILE;
                } else {
                    BinData binTile = tile.loadBinary();
                    if (binTile == null) {
                        Log.w("GoTeam", "Map tile found, but load failed. " + x + "," + y + "@" + zoom);
                        result = NO_TILE;
                    } else {
                        byte[] tileData;
                        tileData = binTile.getData();

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, only the image header is read to get its
                        // size and no pixels are allocated; Tile needs the width and height
                        // together with the still-encoded bytes.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(tileData, 0, tileData.length, options);

                        // Non-positive dimensions mean BitmapFactory could not recognise the bytes
                        // as an image.
                        if (options.outWidth > 0 && options.outHeight > 0) {
                            result = new Tile(options.outWidth, options.outHeight, tileData);
                        } else {
                            Log.d("GoTeam", "Map tile decoding failed. " + x + "," + y + "@" + zoom);
                            result = NO_TILE;
                        }
                    }
                }
            }
        }

        return result;
    }
}
