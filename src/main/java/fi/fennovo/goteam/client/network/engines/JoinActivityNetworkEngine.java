/*
 * Base for engines whose requests must run after the team has joined an activity.
 * joinRequiringOperation puts a join request in front of an operation while getTeam() returns
 * null. NetworkEngine runs that prerequisite first and records it under "joinActivity" for this
 * engine only. On success the join callback stores the returned Team and posts
 * TeamJoinedToActivity. Subclasses supply the URL, activity id, team name, and the team and clan
 * storage.
 */
package fi.fennovo.goteam.client.network.engines;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.TeamJoinedToActivity;
import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.models.backend.Team;
import fi.fennovo.goteam.client.models.backend.TeamJoin;
import fi.fennovo.goteam.client.models.backend.status_update.StatusUpdate;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.operations.NetworkOperation;
import fi.fennovo.goteam.client.network.operations.PrerequisiteNetworkOperation;
import fi.fennovo.goteam.client.utilities.DeviceId;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.androidutilslib.task.NetworkTask;

public abstract class JoinActivityNetworkEngine extends LoginNetworkEngine {

	public JoinActivityNetworkEngine(WorkContext workContext) {
		super(workContext);
	}

	/** Create an operation, which requires login and a joined team. **/
	protected NetworkOperation joinRequiringOperation() {
		NetworkOperation op = loginRequiringOperation();
		// A join is added to each operation made while no team is stored; NetworkEngine skips it
		// once "joinActivity" is recorded as finished.
		if (getTeam() == null) {
			// If we don't have team yet, it needs to be joined first and add
			// join operation as prerequisite
			op.addPrerequisiteOperation(joinOperation());
		}
		return op;
	}

	/** Create an operation, which joins an activity sequence. **/
	private PrerequisiteNetworkOperation joinOperation() {
		PrerequisiteNetworkOperation op = new PrerequisiteNetworkOperation("joinActivity");
		op.url = getUrl() + "resource/game/" + getActivityId() + "/join";
		// Not global, so completion is recorded in this engine's map and not in the static map
		// shared by all engines.
		op.isGlobal = false;
		op.method = NetworkTask.HttpMethod.POST;
		op.responseDataClass = Team.class;
		StatusUpdate initialStatus = StatusUpdate.startActivityStatusUpdate();
		// The clan id is sent as null when no clan is set.
		op.requestData = new TeamJoin(getTeamName(), DeviceId.deviceId(), initialStatus, getClan()==null ? null : getClan().getId());
		op.callback = new NetworkCallback<Team>() {
			@Override
			public void call(Team data) {
				// On failure the team stays null, so operations created later add the join again.
				if (!hasError()) {
					Log.d("GoTeam", getTeamName() + " successfully joined activity " + getActivityId() + ". team.id: " + data.getTeamId());
					// The team is stored before the event is posted, so listeners can already read
					// it.
					setTeam(data);
					EventBus.getDefault().post(new TeamJoinedToActivity());
				}
			};
		};
		return op;
	}

	/**
	 * The base URL is used as is, with "resource/game/..." appended directly.
	 */
	abstract String getUrl();
	abstract long getActivityId();
	abstract String getTeamName();

	abstract Team getTeam();
	abstract void setTeam(Team team);
	abstract Clan getClan();
	abstract void setClan(Clan clan);

}
