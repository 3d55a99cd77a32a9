/*
 * Collects the checkpoints of an activity template that are linked to a given checkpoint by
 * mandatory connections, using depth-first recursion over both outgoing and incoming connections.
 * Each public call rebuilds the id lookup map, the visited set and the result list, so the fields
 * hold only the latest call's state and calls should not overlap.
 */
package fi.fennovo.goteam.client.utilities;

import fi.fennovo.goteam.client.models.backend.activity.ActivityTemplate;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckpointGraphCalculator {
	private ActivityTemplate mActivityTemplate;
	private Map<Long, Checkpoint> mCheckpoints;
	private List<Checkpoint> mGraph;
	private Set<Long> mVisitedCheckpointIds;
	
	public CheckpointGraphCalculator(ActivityTemplate activityTemplate) {
		mActivityTemplate = activityTemplate;
	}

	/**
	 * Result begins with the given checkpoint, followed by the others in visit order; for example,
	 * with mandatory A→B and optional B→C, starting at A gives [A, B].
	 */
	public List<Checkpoint> checkpointsInSameGraphAsCheckpoint(Checkpoint checkpoint) {
		int numCheckpoints = mActivityTemplate.getCheckPoints().size();

		mCheckpoints = new HashMap<Long, Checkpoint>();
		mVisitedCheckpointIds = new HashSet<Long>(numCheckpoints);
		mGraph  = new ArrayList<Checkpoint>(numCheckpoints);
		
		for (Checkpoint c : mActivityTemplate.getCheckPoints()) {
			mCheckpoints.put(c.getId(), c);
		}
		
		visitCheckpoint(checkpoint);
		
		return mGraph;
	}
	
	private void visitCheckpoint(Checkpoint checkpoint) {
		Long identifier = checkpoint.getId();
		// Because connections are followed in both directions, this visited check is what stops
		// cycles and repeated entries.
		if (mVisitedCheckpointIds.contains(identifier)) {
			return;
		}
		
		mGraph.add(checkpoint);
		mVisitedCheckpointIds.add(identifier);
		
		for (Connection conn : checkpoint.getStartingConnections()) {
			// follow mandatory outgoing connections, except the ones into the finish area
			if (!conn.isFinishAreaConnection() && !conn.getIsConnectionOptional()) {
				visitCheckpoint(mCheckpoints.get(conn.getEndId()));
			}
		}
		for (Connection conn : checkpoint.getEndingConnections()) {
			// follow mandatory incoming connections, except the ones from the start area
			if (!conn.isStartAreaConnection() && !conn.getIsConnectionOptional()) {
				visitCheckpoint(mCheckpoints.get(conn.getStartId()));
			}
		}
	}
	
	/**
	 * Runs the same traversal and maps the result to ids in the same order.
	 */
	public List<Long> identifiersOfCheckpointsInSameGraphAsCheckpoint(Checkpoint checkPoint) {
		List<Checkpoint> checkpoints = checkpointsInSameGraphAsCheckpoint(checkPoint);
		List<Long> identifiers = new ArrayList<Long>(checkpoints.size());
		for (Checkpoint c : checkpoints) {
			identifiers.add(c.getId());
		}
		
		return identifiers;
	}
}
