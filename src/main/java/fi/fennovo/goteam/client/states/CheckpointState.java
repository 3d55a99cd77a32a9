/*
 * Handles the team's arrival at the target checkpoint. A fresh entry clears the
 * thrown-out-of-graph flag, fakes a nearby location in no-GPS games and, unless the skip flag is
 * given, awards any arrival points and posts ArrivedToCheckpointEvent. The skip flag then leads
 * straight to selecting the next target; otherwise the arrival sound plays and the task is shown,
 * behind the supervisor password queue if required, or the next target is chosen when there is no
 * task. When the task flow reports finished or skipped, selectNextTarget scores the answer, moves
 * the target to the previous checkpoint and changes to SelectingNextTargetState.
 */
package fi.fennovo.goteam.client.states;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.ArrivedToCheckpointEvent;
import fi.fennovo.goteam.client.events.CorrectTaskSupervisorPasswordEnteredEvent;
import fi.fennovo.goteam.client.events.KeysChangedEvent;
import fi.fennovo.goteam.client.events.TaskQueuingSkippedEvent;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Task;
import fi.fennovo.goteam.client.models.backend.keys.KeyGrant;
import fi.fennovo.goteam.client.models.backend.task_answer.TaskAnswer;
import fi.fennovo.goteam.client.models.runtime.state.CheckpointStateModel;
import fi.fennovo.goteam.client.models.runtime.view.SupervisorViewModel;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.sound.ISoundPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State for the checkpoint the team has arrived at.
 * 
 * This state behaves differently depending on whether the checkpoint
 * requires the supervisor password.
 *
 */
public class CheckpointState extends TaskState<CheckpointStateModel>
{
	/**
	 * Change data key; only a value equal to Boolean.TRUE skips the checkpoint.
	 */
	public static final String StateChangeDataSkipCheckpoint = "skipcheckpoint";
	
	// MARK: - Lifecycle
	public CheckpointState()
	{
		super(CheckpointStateModel.class);
	}

	@Override
	public void enterWithResumingFlag(boolean resuming, Map<String, Object> changeDataMap)
	{
		// Requires a non-null target checkpoint, whose task is handed to the task flow.
		super.enterWithResumingFlag(resuming, changeDataMap, mActivityData.getTargetCheckpoint().getTask());
		
		// Arrival side effects run only on a fresh entry, so resuming never awards points or posts
		// the arrival event twice.
		if (!resuming) {
			
			mActivityData.setThrownOutOfGraph(false);
			
			if (getActivityTemplate().getNoGpsGame()) {
				// set fake coordinate near the checkpoint coordinate
				setFakeCoordinateInside(mActivityData.getTargetCheckpoint().getPosition());
			}
			
			// A skipped checkpoint gets neither arrival points nor the arrival event.
			if ((changeDataMap == null || !Boolean.TRUE.equals(changeDataMap.get(StateChangeDataSkipCheckpoint)))) {
				Integer arrivePoints = mActivityData.getTargetCheckpoint().getArrivePoints();
				
				// Null or zero gives nothing; negative values deduct points.
				if (arrivePoints != null && arrivePoints != 0) {
					awardPointsForArrival();
				}
				
				EventBus.getDefault().post(new ArrivedToCheckpointEvent(mActivityData.getTargetCheckpoint()));
			}
		}
		
		// Checked on every entry, resumed or not; skipping passes true, so a task with positive
		// points not checked by GameMaster scores 0.
		if (changeDataMap != null && Boolean.TRUE.equals(changeDataMap.get(StateChangeDataSkipCheckpoint))) {
			Log.d("GoTeam", "Skipping checkpoint because of StateChangeDataSkipCheckpoint flag");
			selectNextTarget(true);
			
		} else {
			
			// Same sound rules as the approval dialog: below silent mode 2, values 0 to 2 play a
			// sound and 3 vibrates; otherwise values below 4 vibrate.
			if (mActivity.getTemplate().getSilentMode() < 2) {
				switch (mActivityData.getTargetCheckpoint().getUseAlternativeSound()) {
				case 0:
					// default sound
					mSoundPlayer.playSound(ISoundPlayer.Sound.ARRIVED_TO_CHECKPOINT, true);
					break;
				case 1:
					// alternative sound
					mSoundPlayer.playSound(ISoundPlayer.Sound.ALTERNATIVE_ARRIVED_TO_CHECKPOINT, true);
					break;
				case 2:
					// toks sound
					mSoundPlayer.playSound(ISoundPlayer.Sound.TOKS_ARRIVED_TO_CHECKPOINT, true);
					break;
				case 3:
					// vibrate only
					mSoundPlayer.vibrate();
					break;
				}
			} else if (mActivityData.getTargetCheckpoint().getUseAlternativeSound() < 4) {
				mSoundPlayer.vibrate();
			}
			
			Checkpoint checkpoint = mActivityData.getTargetCheckpoint();
			if (checkpoint.getTask() != null) {
				Log.d("GoTeam", "Checkpoint has task " + checkpoint.getTask().getName());
				showQueueOrTaskView();
			} else {
				Log.d("GoTeam", "Checkpoint has no task. continuing to select the next target");
				// With no task, selectNextTarget keeps answer correctness at 1.
				selectNextTarget(false);
			}
		}
	}
	
	@Override
	public String getPersistenceId()
	{
		return "checkpointState";
	}

	// MARK: - Private methods
	
	private void showQueueOrTaskView()
	{
		Checkpoint checkpoint = mActivityData.getTargetCheckpoint();
		// The model flag lets a resumed state that already passed the password go straight to the
		// task.
		if (checkpoint.isSupervisorPasswordNeededForEntry() && !mModel.isCorrectSupervisorPasswordEntered()) {
			Log.d("GoTeam", "Checkpoint requires the supervisor password");
			// Play time is paused while the team waits in the queue; both handlers that leave the
			// queue unpause it.
			mPlayTimer.setPlayTimerPause(true);
			
			Helpers.registerEvents(this, true);
			
			showTaskQueueView();
		} else {
			resumeTask();
		}
	}

	private void showTaskQueueView()
	{
		Log.d("GoTeam", "Showing task queue view");
		
		SupervisorViewModel model = new SupervisorViewModel();
		// The view model gets the template's field-check password for the queue view.
		model.setPassword(getActivityTemplate().getFieldCheckPassword());
		
		mViewManager.showView(ViewManager.ViewId.TASK_QUEUE_VIEW, model);
	}
	
	public void onEvent(CorrectTaskSupervisorPasswordEnteredEvent event)
	{
		Log.d("GoTeam", "Correct task supervisor password entered");

		// Recorded in the model before resuming, so re-entering the state skips the queue.
		mModel.setCorrectSupervisorPasswordEntered(true);
		mPlayTimer.setPlayTimerPause(false);
		resumeTask();
	}
	
	public void onEvent(TaskQueuingSkippedEvent event)
	{
		Log.d("GoTeam", "Team skipped the task while in queue");
		mPlayTimer.setPlayTimerPause(false);
		skipTask();
	}
	
	@Override
	public void taskFinishedOrSkipped(boolean skipped)
	{
		selectNextTarget(skipped);
	}
	
	@Override
	public int maxRetryCount()
	{
		Integer attempts = mActivityData.getTargetCheckpoint().getMaxAttempts();
		// Null max attempts means zero retries.
		return (attempts != null) ? attempts : 0;
	}
	
	@Override
	public boolean canRetryAfterAnswer(TaskAnswer answer)
	{
		Checkpoint checkpoint = mActivityData.getTargetCheckpoint();

		// Only automatically checked answers below the task's full points can retry; e.g. a 10
		// point task answered with 6, max attempts 2: retry count 1 allows another try, count 2
		// does not.
		boolean canRetry = Checkpoint.CheckType.Automatic.eq(checkpoint.getAnswerCheckType()) && answer.getPoints() != checkpoint.getTask().getPoints().intValue();
		
		return canRetry ? (mModel.getRetryCount() < maxRetryCount()) : false;
	}
	
	@Override
	public boolean useCustomFeedback()
	{
		return mActivityData.getTargetCheckpoint().getUseCustomFeedback();
	}
	
	@Override
	public Checkpoint.CheckType answerCheckType()
	{
		return Checkpoint.CheckType.parseValue(mActivityData.getTargetCheckpoint().getAnswerCheckType());
	}
	
	/**
	 * Used when the task is finished or skipped and when the checkpoint is skipped or has no task
	 */
	private void selectNextTarget(boolean skipped)
	{
		Log.d("GoTeam", "Selecting next target");
		Checkpoint checkpoint = mActivityData.getTargetCheckpoint();
		Task task = checkpoint.getTask();
		// Reaching a graph end marks every checkpoint in that graph as visited through the router
		// and clears the current connection.
		if (checkpoint.isGraphEnd()) {
			// add checkpoints in the same graph to visitedNodes
			List<Checkpoint> checkpointsInSameGraph = mOfflineRouter.checkpointsInSameGraph(checkpoint);
			mOfflineRouter.markCheckpointsAsVisited(checkpointsInSameGraph);
			// set the current connection to null
			mActivityData.setCurrentConnection(null);
		}
		
		// Stays 1 for no task, GameMaster checking or a zero point task; otherwise answer points
		// over task points, e.g. 6 of 10 gives 0.6, and a skip or missing answer gives 0.
		double answerCorrectness = 1;
		if (task != null && !Checkpoint.CheckType.GameMaster.eq(checkpoint.getAnswerCheckType()) && task.getPoints() > 0) {
			TaskAnswer answer = mostRecentAnswer();
			if ((answer != null) && (skipped == false)) {
				answerCorrectness = answer.getPoints() / (double)task.getPoints();
			} else {
				answerCorrectness = 0;
			}
		}
		
		// The target is moved into previous and cleared before SelectingNextTargetState reads it.
		mActivityData.setPreviousCheckpoint(mActivityData.getTargetCheckpoint());
		mActivityData.setTargetCheckpoint(null);
		
		Map<String, Object> changeData = new HashMap<>();
		// The next state receives the correctness under the "answercorrectness" key.
		changeData.put("answercorrectness", answerCorrectness);
		mStateChanger.changeState(SelectingNextTargetState.class, changeData);
	}
	
	private void awardPointsForArrival()
	{
		// Only called for a non-null, non-zero value, so the else branch always means a loss.
		int pointsForArrival = mActivityData.getTargetCheckpoint().getArrivePoints();
		
		Log.d("GoTeam", "Giving team " + pointsForArrival + " points for arriving to checkpoint");
		mActivityData.addPoints(pointsForArrival);
		
		// show dialog saying the team gained points/lost points
		if (pointsForArrival > 0) {
			BaseDialog dialog = new SimpleDialog.Builder()
			.text(R.string.state_oc_got_points_for_arriving, pointsForArrival)
			.build();
			
			mViewManager.showDialog(dialog, true, 4000L);
		} else { // (pointsForArrival < 0)
			BaseDialog dialog = new SimpleDialog.Builder()
			.text(R.string.state_oc_lost_points_for_arriving, -pointsForArrival)
			.build();
			
			// A loss is shown as a positive number, e.g. -5 displays 5.
			mViewManager.showDialog(dialog, true, 4000L);
		}
	}

	@Override
	public void onEvent(KeysChangedEvent event){
		// Keys gained by arrival follow this checkpoint's own grant dialog setting instead of the
		// event's, then the shared handler runs.
		if (event.getKeysGainedFrom() == KeyGrant.Type.Arrival) {
			// checkpoint we're arriving at could have showKeyGrantDialog = true even
			// if game has its default choice = false
			event.setShowKeyGrantDialog(mActivityData.getTargetCheckpoint().getShowKeyGrantDialog());
		}
		this.eventHandler(event);
	}
	
}
