/*
 * Ends the team's activity. A fresh entry moves the fake location inside the finish area in no-GPS
 * games that define one and shows the end message from the change data. On every entry, resumed or
 * not, unfinished on-demand tasks are offered if the activity has not ended and the personal time
 * limit is not reached; then the state waits for the quit event. Otherwise, or on quit, the status
 * becomes Finished and TeamWillFinishActivityEvent then TeamFinishedActivityEvent are posted, in
 * that order. QR scanning and the map are turned off.
 */
package fi.fennovo.goteam.client.states;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.QuitButtonClickedInOnDemandTasksLeftViewEvent;
import fi.fennovo.goteam.client.events.TeamFinishedActivityEvent;
import fi.fennovo.goteam.client.events.TeamWillFinishActivityEvent;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.protocols.ViewManager;

import java.util.Map;

/**
 * State in which the team finishes the activity
 *
 */
public class FinishState extends ActivityState<Object>
{
	@Override
	public void enterWithResumingFlag(boolean resuming, Map<String, Object> changeData)
	{
		super.enterWithResumingFlag(resuming, changeData);
		
		if (!resuming) {
			if (getActivityTemplate().getNoGpsGame() && getActivityTemplate().getFinishArea() != null) {
				setFakeCoordinateInside(getActivityTemplate().getFinishArea());
			}
			
			if (changeData != null) {
				BaseDialog dialog = new SimpleDialog.Builder()
				.text(changeData.get("endactivitymessage").toString())
				.build();
				
				mViewManager.showDialog(dialog);
			}
		}
		
		// Same rule as canPerformOnDemandTasks: seconds times 1000, with zero or less meaning no
		// limit.
		long timeLimit = -1;
		if (mActivity.getTemplate().getPersonalTimeLimit() != null) {
			timeLimit = mActivity.getTemplate().getPersonalTimeLimit().longValue() * 1000L;
		}
		//If there are unfinished on demand tasks -> show them
		if(onDemandTasksLeft() && (mActivityData.getNewestStatusUpdateResponse() == null || !mActivityData.getNewestStatusUpdateResponse().hasActivityEnded())
				&& (timeLimit <= 0 || mActivityData.getPlayTime() < timeLimit)){
			// Registers so the quit button event in the tasks-left view reaches this state.
			Helpers.registerEvents(this, true);
			showOnDemandTasksLeftView();
		}
		//otherwise finish the game
		else{
			finishActivity();
		}
	}
	
	@Override
	public String getPersistenceId()
	{
		return "finishState";
	}
	
	@Override
	public boolean canScanQRCodes()
	{
		return false;
	}
	
	@Override
	public boolean canUseMap()
	{
		return false;
	}
	
	private void showOnDemandTasksLeftView()
	{
		mViewManager.showView(ViewManager.ViewId.ON_DEMAND_TASKS_LEFT_VIEW);
	}
	
	public void onEvent(QuitButtonClickedInOnDemandTasksLeftViewEvent event)
	{
		Log.d("GoTeam", "Team clicked quit button");
		finishActivity();
	}
	
	private boolean onDemandTasksLeft(){
		return OnDemandTaskState.nextUnfinishedOnDemandTask(mActivity, mActivityData) != null;
	}
	
	private void finishActivity(){
		//change status to finished
		mActivityData.setActivityStatus(ActivityData.ActivityStatus.Finished);
	
		EventBus.getDefault().post(new TeamWillFinishActivityEvent());
		EventBus.getDefault().post(new TeamFinishedActivityEvent());
		
	}
}
