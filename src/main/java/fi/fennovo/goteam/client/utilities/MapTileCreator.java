/*
 * Builds the lower-zoom tile pyramid of a custom map, and cuts enlarged tiles out of cached
 * lower-zoom ones. createMapTiles hands the work to a background thread. There, run walks the zoom
 * levels downward, merges four tiles of the next higher level into each missing tile through
 * drawImage, and writes the result through the data provider. Progress and completion are reposted
 * to the given Handler. createZoomedMapTile works synchronously: it decodes one cached tile at a
 * coarser level, crops the part that covers the requested tile and scales it up to 256×256.
 * calculateRoughNumberOfTilesForMap only feeds the progress percentage.
 */
package fi.fennovo.goteam.client.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;

import com.google.android.gms.maps.model.Tile;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.models.backend.CustomMap;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IBinaryDataProvider;
import fi.fennovo.goteam.client.protocols.CallbackBlock;

import java.io.ByteArrayOutputStream;

public class MapTileCreator {

    public static void createMapTiles(Handler main, IBinaryDataProvider dataProvider, CustomMap customMap, final CallbackBlock.P2<Integer, Integer> progressCallback, final CallbackBlock.P0 finishedCallback) {
        // A null map finishes at once, synchronously on the calling thread, without posting
        // anything to the Handler.
        if (customMap == null) {
            finishedCallback.call();
            return;
        }

        // Stores the latest arguments in fields and posts one shared Runnable, which reads the
        // fields only when it runs on the Handler's thread. If several calls land before it runs,
        // it reports the values stored last rather than those of each call.
        final CallbackBlock.P2<Integer, Integer> progressDelegate = new CallbackBlock.P2<Integer, Integer>() {

            private Integer progressArg1;
            private Integer progressArg2;
            private Runnable executor = new Runnable() {
                @Override
                public void run() {
                    progressCallback.call(progressArg1, progressArg2);
                }
            };

            @Override
            public void call(Integer arg1, Integer arg2) {
                progressArg1 = arg1;
                progressArg2 = arg2;
                main.post(executor);
            }
        };

        // Posts completion to the Handler so the caller's callback runs on that thread, not on the
        // worker.
        final CallbackBlock.P0 finishedDelegate = new CallbackBlock.P0() {
            @Override
            public void call() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        finishedCallback.call();
                    }
                });
            }
        };

        // All decoding, drawing and file writing happen on this worker thread; callers see results
        // only through the two delegates.
        new Thread("TileCreator") {
            @Override
            public void run() {
                MapTileCreator.run(dataProvider, customMap, progressDelegate, finishedDelegate);
            }
        }.start();
    }

    private static void run(IBinaryDataProvider dataProvider, CustomMap customMap, CallbackBlock.P2<Integer, Integer> progressCallback, CallbackBlock.P0 finishedCallback) {
        // Reports 0 of 100 before any work starts, so the receiver can show an empty bar at once.
        progressCallback.call(100, 0);

        int defaultZoomLevel = (int) customMap.getNativeZoomLevel();

        int roughTiles = calculateRoughNumberOfTilesForMap(customMap);
        int createdTiles = 0;

        // Starts at nativeZoom-2 and reads sources from zoomLevel+1, so tiles at nativeZoom-1 must
        // already be in the data provider. Going downward lets each level read the tiles that the
        // previous iteration just wrote.
        for (int zoomLevel = defaultZoomLevel - 2; zoomLevel >= customMap.getMinZoomLevel(); zoomLevel--) {
            int zoomOffset = zoomLevel - defaultZoomLevel;
            // Scales native tile indices to this level. Native 18 with level 16 gives 2^-2 = 0.25,
            // so tiles 1000..1010 become 250..252 (252 being the floor of 252.5).
            double underZoom = Math.pow(2, zoomOffset);

            int coordX = (int) Math.floor(customMap.getMinTileX() * underZoom);
            int maxX = (int) Math.floor(customMap.getMaxTileX() * underZoom);
            for (; coordX <= maxX; coordX++) {

                int coordY = (int) Math.floor(customMap.getMinTileY() * underZoom);
                int maxY = (int) Math.floor(customMap.getMaxTileY() * underZoom);
                for (; coordY <= maxY; coordY++) {

                    FileHandle tile = dataProvider.getMapTile(coordX, coordY, zoomLevel, customMap.getIdentifier());
                    boolean exists = tile.exists();

                    // Tiles already on disk count towards progress but are not rebuilt. The
                    // percentage is capped at 100 by min; with roughTiles 0 the float division
                    // gives NaN, which casts to 0.
                    if (exists) {
                        createdTiles++;
                        progressCallback.call(100, (int) (100f * Math.min(roughTiles, createdTiles) / roughTiles));
                        continue;
                    }

                    // create tile from lower zoom level's 4 tiles
                    FileHandle[] source = new FileHandle[4];
                    // The children of tile (x, y) at the next level are (2x..2x+1, 2y..2y+1).
                    // Array order is top-left, top-right, bottom-left, bottom-right, matching the
                    // offsets passed to drawImage below.
                    source[0] = dataProvider.getMapTile(coordX * 2, coordY * 2, zoomLevel + 1, customMap.getIdentifier());
                    source[1] = dataProvider.getMapTile(coordX * 2 + 1, coordY * 2, zoomLevel + 1, customMap.getIdentifier());
                    source[2] = dataProvider.getMapTile(coordX * 2, coordY * 2 + 1, zoomLevel + 1, customMap.getIdentifier());
                    source[3] = dataProvider.getMapTile(coordX * 2 + 1, coordY * 2 + 1, zoomLevel + 1, customMap.getIdentifier());

                    // combine tile from the source tiles
                    Bitmap tileImage = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                    // A fresh ARGB_8888 bitmap starts fully transparent, so a missing child tile
                    // leaves its quadrant empty instead of failing.
                    Canvas context = new Canvas(tileImage);
                    drawImage(source[0], context, 0, 0);
                    drawImage(source[1], context, 1, 0);
                    drawImage(source[2], context, 0, 1);
                    drawImage(source[3], context, 1, 1);

                    // save in cache
                    FileHandle outTile = dataProvider.getMapTile(coordX, coordY, zoomLevel, customMap.getIdentifier());
                    // A failed compress is only logged; the handle is still closed and the tile
                    // still counted, so the loop moves on to the next tile.
                    if (!tileImage.compress(Bitmap.CompressFormat.PNG, 100, outTile.outputStream())) {
                        Log.w("GoTeam", "Failed to compress image " + zoomLevel + "-" + coordX + "-" + coordY);
                    }
                    outTile.close();
                    // Recycling frees the pixel memory right away, since one bitmap is allocated
                    // per tile inside a long loop.
                    tileImage.recycle();

                    createdTiles++;
                    progressCallback.call(100, (int) (100f * Math.min(roughTiles, createdTiles) / roughTiles));
                }
            }
        }

        finishedCallback.call();
    }

    /**
     * Halves the source image and places it in the quadrant given by the offsets: a 256-pixel tile
     * with offset (1, 0) is scaled to 128 and translated by (128, 0). setMatrix replaces the
     * canvas matrix on each call, so offsets never accumulate between quadrants. The filter flag
     * smooths the downscale. A missing file or an undecodable stream draws nothing.
     */
    private static void drawImage(FileHandle source, Canvas context, int xOffset, int yOffset) {
        if (source.exists()) {
            Bitmap imageData = BitmapFactory.decodeStream(source.inputStream());
            source.close();
            if (imageData != null) {
                int w = imageData.getWidth() / 2;
                int h = imageData.getHeight() / 2;
                Matrix matrix = new Matrix();
                matrix.setScale(0.5f, 0.5f);
                matrix.postTranslate(w * xOffset, h * yOffset);
                context.setMatrix(matrix);
                context.drawBitmap(imageData, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                imageData.recycle();
            }
        }
    }

    /**
     * Returns a 256×256 tile for (x, y, zoom), cut from the cached tile at the coarser zoomLevel
     * that covers it. Returns null if that tile is missing, cannot be decoded or cannot be
     * compressed. The PNG bytes are built in memory, and nothing is written to the cache.
     */
    public static Tile createZoomedMapTile(int x, int y, int zoom, int zoomLevel, IBinaryDataProvider dataProvider, long mapId) {
        assert zoom >= zoomLevel;

        // Calculate corresponding coordinates for @a zoomLevel
        double nominator = Math.pow(2, (zoom - zoomLevel));
        // Integer truncation finds the covering tile: with zoom 18 and zoomLevel 16 the factor is
        // 4, so x 1003 maps to nX 250.
        final int nX = (int) (x / nominator);
        final int nY = (int) (y / nominator);

        // Try to fetch same image with lower zoom
        FileHandle cacheFile = dataProvider.getMapTile(nX, nY, zoomLevel, mapId);
        if (cacheFile.exists()) {
            Bitmap sourceImage = BitmapFactory.decodeStream(cacheFile.inputStream());
            cacheFile.close();
            if (sourceImage == null) {
                Log.w("GoTeam", "Failed to load zoom source for " + zoom + "-" + x + "-" + y
                            + " from " + zoomLevel + "-" + nX + "-" + nY);
            } else {
                // Calculate in-image coordinates for lower zoom bitmap
                double uX = nX * (nominator / 1f);
                double uY = nY * (nominator / 1f);
                double bX = (nX + 1) * (nominator / 1f);
                double bY = (nY + 1) * (nominator / 1f);
                double rX = (x - uX) / (bX - uX); // relative x
                double rY = (y - uY) / (bY - uY); // relative y
                double rX2 = (x + 1 - uX) / (bX - uX); // relative x
                double rY2 = (y + 1 - uY) / (bY - uY); // relative y
                int srcW = sourceImage.getWidth();
                int srcH = sourceImage.getHeight();

                // Create a new tile image
                Bitmap tileImage = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(tileImage);
                // Drawing the cropped source rectangle into the full 256×256 destination enlarges
                // it, here from 64 pixels to 256.
                canvas.drawBitmap(sourceImage, new Rect((int) (srcW * rX), (int) (srcH * rY), (int) (srcW * rX2), (int) (srcH * rY2)), new Rect(0, 0, 256, 256), null);
                sourceImage.recycle();

                ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
                if (!tileImage.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    Log.w("GoTeam", "Failed to compress image " + zoom + "-" + x + "-" + y + " from " + zoomLevel + "-" + nX + "-" + nY);
                    tileImage.recycle();
                } else {
                    tileImage.recycle();
                    return new Tile(256, 256, out.toByteArray());
                }
            }
        }

        return null;
    }

    /**
     * Estimates how many tiles run will visit, for the progress fraction; levels matches run's
     * loop from nativeZoom-2 down to the minimum. Halving the native bounds gives the spans at
     * nativeZoom-1, and dividing that area by 4 approximates the first generated level. Each later
     * level quarters it, and 2 is added per level for tiles straddling the edges. Example: x
     * 1000..1010 and y 2000..2006 give width 5 and height 3, so (6·4)/4 = 6. For native zoom 18
     * and minimum 10, the seven levels total 8 + 3 + 2·5 = 21, while run finds 6 tiles at level
     * 16.
     */
    private static int calculateRoughNumberOfTilesForMap(CustomMap customMap) {
        int roughTiles = 0;
        int defaultZoomLevel = (int) customMap.getNativeZoomLevel();
        int levels = defaultZoomLevel - 1 - (int) customMap.getMinZoomLevel();
        int width = customMap.getMaxTileX() / 2 - customMap.getMinTileX() / 2;
        int height = customMap.getMaxTileY() / 2 - customMap.getMinTileY() / 2;
        int numberOfTilesAtLevel = (width + 1) * (height + 1) / 4;
        for (int i = 0; i < levels; i++) {
            roughTiles += numberOfTilesAtLevel + 2;
            numberOfTilesAtLevel /= 4;
        }
        Log.d("GoTeam", "Creating roughly " + roughTiles + " tiles");
        return roughTiles;
    }

}
