/*
 * Makes an activity's routing decisions offline. It filters the connections a team may take, lists
 * the graph-start checkpoints it may be sent to, picks one checkpoint by a distance-weighted draw,
 * and picks one connection among candidates. Team state (points, position, visited ids) comes from
 * ActivityData; routing types and checkpoints come from the activity's template; key expressions
 * are evaluated by the key manager. The Step comments mark these stages. Two paths write to
 * ActivityData: the visibility flag set while testing checkpoints, and the ids added when marking
 * checkpoints visited.
 */
package fi.fennovo.goteam.client.utilities;

import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.ActivityTemplate;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;
import fi.fennovo.goteam.client.models.runtime.ActivityData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class OfflineRouter {

    private final ActivityData mActivityData;
    private final Activity mActivity;
    private final IKeyManager mKeyManager;

    public OfflineRouter(ActivityData activityData, Activity activity, IKeyManager keyManager) {
        mActivityData = activityData;
        mActivity = activity;
        mKeyManager = keyManager;
    }

    public boolean isKeyRequirementMetForCheckpoint(Checkpoint checkpoint) {
        // Passes when the key manager evaluates the checkpoint's required key expression as true.
        // isRoutableConnection applies it to target checkpoints under every routing type.
        return mKeyManager.testExpression(checkpoint.getRequiredKeyExpression()).getResult();
    }

    /**
     * Only TEAM and PRIORITIZED routing enforce the connection's key expression; any other routing
     * type yields true without consulting the key manager. The routing type comes from the
     * template's start setting for start-area connections, otherwise from the connection's start
     * checkpoint.
     */
    private boolean isKeyRequirementMetForConnection(Connection connection) {
        String routingType;
        if (connection.isStartAreaConnection()) {
            routingType = activityTemplate().getStartRoutingType();
        } else {
            routingType = activityTemplate().checkpointById(connection.getStartId()).getRoutingType();
        }
        return !(ActivityTemplate.RoutingType.TEAM.eq(routingType) || ActivityTemplate.RoutingType.PRIORITIZED.eq(routingType)) // if team routing mode, consider key requirement
                || mKeyManager.testExpression(connection.getRequiredKeyExpression()).getResult();
    }

    // Step 1. check routable connections
    public List<Connection> routableConnections(List<Connection> connections) {
        // Keeps the input order; an empty input gives an empty list.
        List<Connection> routableConnections = new ArrayList<Connection>();
        for (Connection connection : connections) {
            if (isRoutableConnection(connection)) {
                routableConnections.add(connection);
            }
        }
        return routableConnections;
    }

    /**
     * A connection is routable when three checks hold. Its own key rule and its target
     * checkpoint's key expression must pass. Then a routing-type rule applies: TEAM and
     * PRIORITIZED require current points plus the connection's points to stay non-negative (10
     * points with a connection worth -15 gives -5, so it is refused). AUTOMATIC requires the team
     * to afford the target's required points, and other types add no condition. The early return
     * skips the target lookup when the connection key fails.
     */
    private boolean isRoutableConnection(Connection connection) {
        boolean isRoutable = true;

        isRoutable = isRoutable && isKeyRequirementMetForConnection(connection);
        if (!isRoutable) {
            return false;
        }
        Checkpoint targetCheckpoint = activityTemplate().checkpointById(connection.getEndId());
        String routingType;
        // Here a null start id, not isStartAreaConnection, selects the start routing type.
        if (connection.getStartId() != null) {
            routingType = activityTemplate().checkpointById(connection.getStartId()).getRoutingType();
        } else {
            routingType = activityTemplate().getStartRoutingType();
        }
        isRoutable = isRoutable && isKeyRequirementMetForCheckpoint(targetCheckpoint);

        // If the connection leads to a checkpoint which cannot be visited, then
        // the routing must stop there too
        if (ActivityTemplate.RoutingType.TEAM.eq(routingType) || ActivityTemplate.RoutingType.PRIORITIZED.eq(routingType)) {
            // if team routing mode, consider connection points
            isRoutable = isRoutable && mActivityData.getPoints() + connection.getPoints() >= 0;
        } else if (ActivityTemplate.RoutingType.AUTOMATIC.eq(routingType)) {
            isRoutable = isRoutable && canAffordCheckpoint(targetCheckpoint);
        }

        return isRoutable;
    }

    // Step 2. check affordable graph start points
    private boolean canAffordCheckpoint(Checkpoint checkpoint) {
        // Equality passes: 20 points afford a checkpoint requiring 20.
        return (mActivityData.getPoints() - checkpoint.getRequiredPoints().doubleValue()) >= 0;
    }

    /**
     * Keeps graph-start checkpoints that are visitable and not invisible; invisible ones are
     * listed by visitableInvisibleCheckpoints instead.
     */
    public List<Checkpoint> routableGraphStartingCheckpoints() {
        List<Checkpoint> routableCheckpoints = new ArrayList<Checkpoint>();

        for (Checkpoint checkpoint : activityTemplate().getCheckPoints()) {
            if (checkpoint.isGraphStart() && canRouteToCheckpoint(checkpoint)) {
                routableCheckpoints.add(checkpoint);
            }
        }

        return routableCheckpoints;
    }

    private boolean canRouteToCheckpoint(Checkpoint checkpoint) {
        return isVisitableCheckpoint(checkpoint) && !checkpoint.isInvisibleCheckpoint();
    }

    // Common function to all checkpoints: is the checkpoint generally visitable
    private boolean isVisitableCheckpoint(Checkpoint checkpoint) {
        // Checks run in order: not yet visited, affordable, keys met. Only when all three pass and
        // the checkpoint has a visibility range is the ActivityData flag set to true, even if the
        // team turns out to be outside that range; the range then decides. The flag is never reset
        // here.
        boolean visitable = true;

        visitable = visitable && !visitedCheckpointIds().contains(checkpoint.getId());
        visitable = visitable && canAffordCheckpoint(checkpoint);
        visitable = visitable && isKeyRequirementMetForCheckpoint(checkpoint);

        if (visitable && checkpoint.hasVisibilityRange()) {
            mActivityData.setAccessibleCheckpointsWithVisibilityRange(true);
            visitable = visitable && isCheckpointInVisibilityRange(checkpoint);
        }

        return visitable;
    }

    private boolean isCheckpointInVisibilityRange(Checkpoint checkpoint) {
        // The team must be strictly closer than the range; a team exactly at the range distance
        // counts as outside.
        return checkpoint.calculateCoordinateDistanceToCheckpointCenter(mActivityData.getCoordinate()) < checkpoint.getVisibilityRange().doubleValue();
    }

    public List<Checkpoint> visitableInvisibleCheckpoints() {
        List<Checkpoint> visitableInvisibleCheckpoints = new ArrayList<Checkpoint>();

        for (Checkpoint checkpoint : activityTemplate().getCheckPoints()) {
            if (checkpoint.isGraphStart() && isVisitableInvisibleCheckpoint(checkpoint)) {
                visitableInvisibleCheckpoints.add(checkpoint);
            }
        }

        return visitableInvisibleCheckpoints;
    }

    public boolean isVisitableInvisibleCheckpoint(Checkpoint checkpoint) {
        return checkpoint.isInvisibleCheckpoint() && isVisitableCheckpoint(checkpoint);
    }

    public List<Checkpoint> visitableQRCheckpoints() {
        List<Checkpoint> visitable = new ArrayList<Checkpoint>();

        for (Checkpoint checkpoint : activityTemplate().getCheckPoints()) {
            if (checkpoint.isGraphStart() && isVisitableQRCheckpoint(checkpoint)) {
                visitable.add(checkpoint);
            }
        }

        return visitable;
    }

    public boolean isVisitableQRCheckpoint(Checkpoint checkpoint) {
        return checkpoint.isQRCheckpoint() && isVisitableCheckpoint(checkpoint);
    }

    public List<Checkpoint> checkpointsInSameGraph(Checkpoint checkpoint) {
        // Builds a new CheckpointGraphCalculator from the current template on every call.
        CheckpointGraphCalculator graphCalc = new CheckpointGraphCalculator(activityTemplate());
        return graphCalc.checkpointsInSameGraphAsCheckpoint(checkpoint);
    }

    // Step 3. select checkpoint
    public Checkpoint selectCheckPoint(List<Checkpoint> checkpoints, final GeoCoordinate currentCoordinate) {
        // Needs a non-empty list, since get(0) on an empty sorted copy throws. The closest
        // checkpoint's distance sets the radius, which grows in whole steps past that distance;
        // the weighted draw then favours nearer candidates.
        List<Checkpoint> sortedCheckpoints = sortCheckpoints(checkpoints, currentCoordinate);

        Checkpoint closestCheckpoint = sortedCheckpoints.get(0);
        double distanceToClosestCheckpoint = closestCheckpoint.getPosition().calculateDistanceTo(currentCoordinate);
        double routeRadius = calculateCheckpointRouteRadius(distanceToClosestCheckpoint);

        List<Checkpoint> selectableCheckpoints = selectCheckpoints(sortedCheckpoints, routeRadius, currentCoordinate);

        Checkpoint finalSelectedCheckpoint = selectRandomCheckpointNonUniform(selectableCheckpoints, currentCoordinate);
        return finalSelectedCheckpoint;
    }

    private List<Checkpoint> sortCheckpoints(List<Checkpoint> checkpoints, final GeoCoordinate currentCoordinate) {
        // Sorts a copy, leaving the caller's list unchanged, by ascending distance.
        // Collections.sort is stable, so ties keep their input order. Distances are recomputed in
        // each comparison.
        List<Checkpoint> sortedCheckpoints = new ArrayList<Checkpoint>(checkpoints);
        Collections.sort(sortedCheckpoints, new Comparator<Checkpoint>() {
            @Override
            public int compare(Checkpoint lhs, Checkpoint rhs) {
                double lhsDistanceToTeam = lhs.getPosition().calculateDistanceTo(currentCoordinate);
                double rhsDistanceToTeam = rhs.getPosition().calculateDistanceTo(currentCoordinate);

                return lhsDistanceToTeam == rhsDistanceToTeam ? 0 : lhsDistanceToTeam < rhsDistanceToTeam ? -1 : 1;
            }
        });
        return sortedCheckpoints;
    }

    private double calculateCheckpointRouteRadius(double distanceToClosestCheckpoint) {
        List<GeoCoordinate> corners = activityTemplate().getZone().getCorners();
        // Uses corners 0–2 and 1–3 as the zone's diagonals, so the zone needs at least four
        // corners.
        double diagonalDst1 = corners.get(0).calculateDistanceTo(corners.get(2));
        double diagonalDst2 = corners.get(1).calculateDistanceTo(corners.get(3));

        // Decrease the effect of zone size
        double radius = Math.max(diagonalDst1, diagonalDst2) * 0.3;

        // Never generate lists of checkpoints which are empty. Therefore, calculate
        // how many times the radius increase is needed, and give the final value as a
        // multiplier.
        if (distanceToClosestCheckpoint > radius) {
            // Rounds the radius up to a whole multiple of the base: a base of 360 with the closest
            // checkpoint at 800 gives ceil(2.22) = 3, so the radius is 1080.
            radius *= Math.ceil(distanceToClosestCheckpoint / radius);
        }

        return radius;
    }

    private List<Checkpoint> selectCheckpoints(List<Checkpoint> sortedCheckpoints, double radius, GeoCoordinate currentCoordinate) {
        List<Checkpoint> checkpointsInRadius = new ArrayList<Checkpoint>();

        for (Checkpoint cp : sortedCheckpoints) {
            double cpDistanceToTeam = cp.getPosition().calculateDistanceTo(currentCoordinate);
            // The comparison is strict, and input order is kept, so the result stays sorted by
            // distance.
            if (cpDistanceToTeam < radius) {
                checkpointsInRadius.add(cp);
            }
        }

        return checkpointsInRadius;
    }

    private Checkpoint selectRandomCheckpointNonUniform(List<Checkpoint> sortedCheckpoints, GeoCoordinate centerCoordinate) {
        // Callers must pass a non-empty list; the assert checks this only when assertions are
        // enabled.
        assert !sortedCheckpoints.isEmpty();

        int checkpointCount = sortedCheckpoints.size();

        // If there is only one checkpoint in [closest, spread], return that one
        if (checkpointCount == 1) {
            return sortedCheckpoints.get(0);
        }

        // First, calculate how far the checkpoints are.
        double[] distances = new double[checkpointCount];
        double[] weights = new double[checkpointCount];

        for (int i = 0; i < checkpointCount; ++i) {
            Checkpoint cp = sortedCheckpoints.get(i);
            distances[i] = centerCoordinate.calculateDistanceTo(cp.getPosition());
        }

        // When we have the distances calculated, we can use them together with
        // specially calculated weights. We also need to sum the weights so we
        // can normalize probabilities with it (sum of probabilities needs to be 1).
        double weightSum = 0.0;
        for (int i = 0; i < checkpointCount; ++i) {
            // Weight is inverse distance: distances 100 and 300 give 0.01 and 0.00333, normalised
            // to 0.75 and 0.25. A zero distance becomes 0.1, giving weight 10, so a checkpoint at
            // the team's own position dominates.
            weights[i] = 1 / (distances[i] != 0 ? distances[i] : 0.1); // Replace 0 values with 0.1 to calculate weights.
            weightSum += weights[i];
        }

        // Finally, normalize the weights.
        for (int i = 0; i < checkpointCount; ++i) {
            weights[i] = weights[i] / weightSum;
        }

        // Now select the checkpoint randomly. We can do this by using a two-step
        // system:
        //
        // 1. We generate a random double from interval [0..1].
        // 2. We iterate through the array and add each weight to a running total
        //    until it reaches a value greater than or equal to the random
        //    double. The checkpoint we're at at that point is the selected one.

        double random = Math.random();
        double runningTotal = 0.0;

        // Cumulative walk: with weights 0.75 and 0.25 and random 0.8, the first total (0.75) is
        // below 0.8, so the second is returned at 1.0. Rounding can leave the final total just
        // under random, hence the fallback after the loop.
        for (int i = 0; i < checkpointCount; ++i) {
            runningTotal += weights[i];
            if (runningTotal >= random) {
                return sortedCheckpoints.get(i);
            }
        }

        // Should never happen :)
        return sortedCheckpoints.get(0);
    }

    /**
     * Permanent checkpoints are never recorded, so the visited check in isVisitableCheckpoint
     * keeps offering them. Other checkpoints are added by id to ActivityData's visited set, where
     * duplicates collapse.
     */
    public void markCheckpointsAsVisited(List<Checkpoint> checkpoints) {
        for (Checkpoint cp : checkpoints) {
            if (!cp.isPermanentCheckpoint()) {
                mActivityData.getVisitedCheckpointIds().add(cp.getId());
            }
        }
    }

    // Step 4. Select connection
    public Connection selectConnection(List<Connection> connections) {
        // Uniform pick: Math.random is below 1, so the index runs from 0 to size-1; the list must
        // not be empty.
        return connections.get((int) Math.floor(Math.random() * connections.size()));
    }

    /**
     * Keeps connections worth at most 100·answerCorrectness points, takes the highest such value
     * and draws uniformly among the connections with exactly that value. Returns null when none
     * qualifies or the list is empty. Example: correctness 0.6 gives a limit of 60; points 20, 50,
     * 50 and 80 give 50, then one of the two 50s.
     */
    public Connection selectConnectionByAnswerCorrectness(List<Connection> selectableConnections, double answerCorrectness) {
        Connection selectedConnection = null;
        List<Connection> validConnections = new ArrayList<Connection>();
        for (Connection connection : selectableConnections) {
            if (connection.getPoints() <= (100 * answerCorrectness)) {
                if (selectedConnection == null || connection.getPoints() > selectedConnection.getPoints()) {
                    selectedConnection = connection;
                }
            }
        }

        if (selectedConnection == null) {
            return null;
        }

        for (Connection connection : selectableConnections) {
            if (connection.getPoints() == selectedConnection.getPoints()) {
                validConnections.add(connection);
            }
        }

        return selectConnection(validConnections);
    }

    /**
     * Same tie handling as above, using the highest priority; null only for an empty list.
     */
    public Connection selectConnectionByPriority(List<Connection> selectableConnections) {
        Connection selectedConnection = null;
        List<Connection> validConnections = new ArrayList<Connection>();
        for (Connection connection : selectableConnections) {
            if (selectedConnection == null || connection.getPriority() > selectedConnection.getPriority()) {
                selectedConnection = connection;
            }
        }

        if (selectedConnection == null) {
            return null;
        }

        for (Connection connection : selectableConnections) {
            if (connection.getPriority() == selectedConnection.getPriority()) {
                validConnections.add(connection);
            }
        }

        return selectConnection(validConnections);
    }

    /**
     * Fetched from the activity on every call, never cached.
     */
    private ActivityTemplate activityTemplate() {
        return mActivity.getTemplate();
    }

    private Set<Long> visitedCheckpointIds() {
        return mActivityData.getVisitedCheckpointIds();
    }

}
