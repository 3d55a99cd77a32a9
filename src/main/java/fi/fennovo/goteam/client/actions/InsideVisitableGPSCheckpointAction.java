/*
 * Checks each new position against the radius of GPS checkpoints and posts an
 * InsideVisitableGPSCheckpointEvent for the first checkpoint that contains it. The target
 * checkpoint is tested first. The router's invisible visitable checkpoints and then its graph
 * starting checkpoints are tested only when the team is not inside a graph and the template
 * enables map view. Each test returns true once it has posted, which stops the later tests, so one
 * update yields at most one event. mOfflineRouter comes from RouterAction and exists once both the
 * activity data and the activity have been set.
 */
package fi.fennovo.goteam.client.actions;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.InsideVisitableGPSCheckpointEvent;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;

import java.util.List;

public class InsideVisitableGPSCheckpointAction extends RouterAction {

    public void onEvent(CoordinateUpdatedEvent event) {
        // First test if the user is inside the target checkpoint
        if (testTargetCheckpoint(event.getObject())) {
            return;
        }

        // Only test for other invisible checkpoints/graph starting points if map view is enabled
        if (mActivityData.isTeamInsideGraph() || !mActivity.getTemplate().getEnableMapView()) {
            return;
        }
        // If one of the 'invisible' checkpoints was hit, don't test for graph starting checkpoints
        if (testInvisibleCheckpoints(event.getObject())) {
            return;
        }
        // Test last for graph starting checkpoints
        testGraphStartingCheckpoints(event.getObject());
    }

    private boolean testTargetCheckpoint(GeoCoordinate coordinate) {
        // A null target skips the GPS type check and goes on to postEventIfInside, which returns
        // false for null; a target that is not a GPS checkpoint returns false here.
        Checkpoint checkpoint = mActivityData.getTargetCheckpoint();
        if (checkpoint != null && !checkpoint.isGPSCheckpoint()) {
            return false;
        }
        return postEventIfInside(checkpoint, coordinate);
    }

    private boolean testInvisibleCheckpoints(GeoCoordinate coordinate) {
        return postEventsForList(mOfflineRouter.visitableInvisibleCheckpoints(), coordinate);
    }

    private boolean testGraphStartingCheckpoints(GeoCoordinate coordinate) {
        return postEventsForList(mOfflineRouter.routableGraphStartingCheckpoints(), coordinate);
    }

    private boolean postEventsForList(List<Checkpoint> checkpoints, GeoCoordinate coordinate) {
        // The first GPS checkpoint containing the position wins, so when radii overlap the list
        // order decides which checkpoint is reported.
        for (Checkpoint checkpoint : checkpoints) {
            if (!checkpoint.isGPSCheckpoint()) {
                continue;
            }
            if (postEventIfInside(checkpoint, coordinate)) {
                return true;
            }
        }
        return false;
    }

    private boolean postEventIfInside(Checkpoint checkpoint, GeoCoordinate coordinate) {
        // A checkpoint without a position or a radius never counts as inside.
        if (checkpoint != null && checkpoint.getPosition() != null && checkpoint.getRadius() != null) {
            double distance = checkpoint.getPosition().calculateDistanceTo(coordinate);
            // The comparison is inclusive: with a radius of 25 and a distance of exactly 25 the
            // position counts as inside.
            if (distance <= checkpoint.getRadius().doubleValue()) {
                EventBus.getDefault().post(new InsideVisitableGPSCheckpointEvent(checkpoint));
                return true;
            }
        }
        return false;
    }
}
