/*
 * Adds to the activity's travelled distance from position updates, smoothing them by working in
 * batches of five. When five coordinates are buffered, it picks the one closest to their average.
 * The distance from the previously picked coordinate is added to the total, and the buffer starts
 * over.
 */
package fi.fennovo.goteam.client.actions;

import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.runtime.Vector2D;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TravelledDistanceAction extends Action {

    /**
     * Holds the current batch of at most five coordinates and is cleared after each batch.
     */
    private List<GeoCoordinate> mCoordinateBuffer;
    /**
     * Coordinate picked from the previous batch; while it is null the first batch adds no
     * distance.
     */
    private GeoCoordinate mLastCoordinate;
    private long mLastBufferClearTime;

    public TravelledDistanceAction() {
        mCoordinateBuffer = new ArrayList<>(5);
        mLastCoordinate = null;
        mLastBufferClearTime = 0;
    }

    public void onEvent(CoordinateUpdatedEvent event) {
        addCoordinate(event.getObject());
        // Processing waits until the buffer is full, so one distance step is taken per five
        // updates.
        if(mCoordinateBuffer.size() < 5) {
            return;
        }


        // Find the average position
        Vector2D avg = new Vector2D();
        for(GeoCoordinate coordinate: mCoordinateBuffer) {
            avg.add(Vector2D.valueOf(coordinate));
        }
        // Averages by summing the vectors and scaling by one over the count, which is 0.2 for a
        // full buffer.
        avg.mul(1/(double)mCoordinateBuffer.size());

        GeoCoordinate avgGeo = avg.toGeoCoordinate();

        // Picking a real buffered point closest to the average limits the pull of one stray
        // reading. With four points close together and one far away, the chosen point is still one
        // of the four.
        int smallestDistIndex = -1;
        double smallestDistance = Double.MAX_VALUE;
        for(int i = 0; i < mCoordinateBuffer.size(); i++) {
            GeoCoordinate coordinate = mCoordinateBuffer.get(i);
            double dist = coordinate.calculateDistanceTo(avgGeo);
            if(dist < smallestDistance) {
                smallestDistance = dist;
                smallestDistIndex = i;
            }
        }

        assert(smallestDistIndex != -1);

        double stepDistance = 0;
        if(mLastCoordinate != null) {
            stepDistance = mLastCoordinate.calculateDistanceTo(mCoordinateBuffer.get(smallestDistIndex));
        }
        // The chosen point becomes the start of the next step, whether or not a distance was added
        // for this batch.
        mLastCoordinate = mCoordinateBuffer.get(smallestDistIndex);

        mCoordinateBuffer.clear();

        long now = new Date().getTime();
        long timeDiff = now-mLastBufferClearTime;
        double speed = stepDistance/timeDiff;

        mLastBufferClearTime = now;

        // Each step is converted to float before it is added to the stored total.
        mActivityData.setTravelledDistance(mActivityData.getTravelledDistance()+(float)stepDistance);
    }


    private void addCoordinate(GeoCoordinate coordinate) {
        // Appends until five coordinates are held; beyond that the last slot is overwritten.
        if(mCoordinateBuffer.size() < 5) {
            mCoordinateBuffer.add(coordinate);
        } else {
            mCoordinateBuffer.set(4, coordinate);
        }
    }
}
