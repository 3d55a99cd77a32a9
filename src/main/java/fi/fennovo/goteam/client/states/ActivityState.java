/*
 * Drives the team's active play once the activity has started. Entering subscribes this state's
 * onEvent handlers and sets the header buttons; exit closes non-persistent dialogs, resets the
 * non-target dialog throttle and unsubscribes. Each handler first asks a capability predicate that
 * subclasses may override, then sends the target checkpoint to gotoTargetCheckpoint, and any other
 * checkpoint through an optional approval dialog and a key check that makes it the target.
 * mActivityData holds the shared dialog-showing flag and last close time used to throttle GPS
 * approval dialogs, and the OfflineRouter is rebuilt whenever activity data, activity or key
 * manager is set.
 */
package fi.fennovo.goteam.client.states;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.KeysGrantedDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.dialogs.UsingKeysDialog;
import fi.fennovo.goteam.client.events.InsideVisitableGPSCheckpointEvent;
import fi.fennovo.goteam.client.events.KeysChangedEvent;
import fi.fennovo.goteam.client.events.OnDemandTaskButtonClickedEvent;
import fi.fennovo.goteam.client.events.OutOfActivityZoneEvent;
import fi.fennovo.goteam.client.events.ScannedInvalidQRCodeEvent;
import fi.fennovo.goteam.client.events.ScannedQRCodeOfVisitableCheckpointEvent;
import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.GeoPolygon;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.sound.ISoundPlayer;
import fi.fennovo.goteam.client.utilities.OfflineRouter;

import java.util.Date;
import java.util.Map;

/**
 * Common base class for the states occurring during team's "active" mode, that is after
 * the activity starting screen.
 *
 */
public abstract class ActivityState<T> extends State<T>
{
	/**
	 * Stays null until updateOfflineRouter has seen activity data, activity and key manager all
	 * non-null; afterwards each of those setters replaces it with a fresh router.
	 */
	protected OfflineRouter mOfflineRouter = null;
	
	// MARK: - Lifecycle
	protected ActivityState()
	{
		super();
	}
	
	protected ActivityState(Class<? extends T> modelClass)
	{
		super(modelClass);
	}
	
	@Override
	public void enterWithResumingFlag(boolean resuming, Map<String, Object> changeData)
	{
		super.enterWithResumingFlag(resuming, changeData);
		
		// The onEvent handlers below are registered only between enter and exit, so events
		// arriving in other states do not reach this instance.
		Helpers.registerEvents(this, true);
		
		// Visibility is computed once on entry from the capability predicates; later only the QR
		// button can be refreshed, through updateQrCodeButtonVisibility.
		setupHeaderButtons();
	}
	
	@Override
	public void exit()
	{
		mViewManager.closeAllNonPersistentDialogs();
		// Stamps the close time as now, so the 30 second GPS dialog throttle restarts even when
		// leaving the state with no dialog open.
		resetNonTargetCheckpointDialogState();
		
		Helpers.registerEvents(this, false);
		
		super.exit();
	}

	// MARK: - State specific properties
	
	/**
	 * Subclasses should redefine this method to return true when states arriving to the GPS checkpoints should be handled
	 * @return Whether geofence events are handled in this state. By default this returns false.
	 */
	protected boolean canArriveToGPSCheckpoints()
	{
		return false;
	}
	
	/**
	 * Subclasses should redefine this methods to return true when out of activity zone should be handled
	 * @return Whether OutOfActivityZoneEvents are handled in this state. By default this method returns false.
	 */
	protected boolean shouldHandleOutOfActivityZone()
	{
		return false;
	}

	/**
	 * True when qr codes of checkpoints can be scanned
	 */
	protected boolean canScanQRCodes()
	{
		// Once the newest status update reports the activity ended, scanning is refused whatever
		// the checkpoints are.
		if (mActivityData.getNewestStatusUpdateResponse() != null && mActivityData.getNewestStatusUpdateResponse().hasActivityEnded())
			return false;
		
		Checkpoint target = mActivityData.getTargetCheckpoint();
		// True for a QR target, or when the team is outside the graph and the router lists at
		// least one visitable QR checkpoint; the router is consulted only in the second case.
		return ((target != null && target.isQRCheckpoint()) || (!mActivityData.isTeamInsideGraph() && mOfflineRouter.visitableQRCheckpoints().size() > 0));
	}
	
	/**
	 * True when team can complete on demand tasks
	 */
	protected boolean canPerformOnDemandTasks()
	{
		// -1 means no limit; a limit of 600 seconds becomes 600000 and is compared with
		// getPlayTime, and any value of zero or less disables the check.
		long timeLimit = -1;
		if (mActivity.getTemplate().getPersonalTimeLimit() != null) {
			timeLimit = mActivity.getTemplate().getPersonalTimeLimit().longValue() * 1000L;
		}
		// All three must hold: the activity has not ended, play time is under the limit, and
		// another unfinished on-demand task exists.
		return (
				(mActivityData.getNewestStatusUpdateResponse() == null || !mActivityData.getNewestStatusUpdateResponse().hasActivityEnded())
				&& (timeLimit <= 0 || mActivityData.getPlayTime() < timeLimit)
				&& OnDemandTaskState.nextUnfinishedOnDemandTask(mActivity, mActivityData) != null
		);
	}
	
	protected boolean canUseMap()
	{
		return getActivityTemplate().getEnableMapView();
	}
	
	protected boolean canUseCompass(){
		return true;
	}
	
	/**
	 * By default changes to the checkpoint state of the target checkpoint
	 */
	protected void gotoTargetCheckpoint()
	{
		// Requires a non-null target checkpoint; callers set it first.
		Log.d("GoTeam", "Entering checkpoint \"" + mActivityData.getTargetCheckpoint().getName() + "\"");
		mStateChanger.changeState(CheckpointState.class, null);
	}
	
	// MARK: - Event handlers
	
	public void onEvent(OnDemandTaskButtonClickedEvent event)
	{
		// Rechecked on click because the button visibility was set on entry and the conditions may
		// have changed since.
		if (canPerformOnDemandTasks()) {
			Log.d("GoTeam", "On demand task button clicked");
			mStateChanger.pushState(OnDemandTaskState.class, null);
		}
	}
	
	public void onEvent(ScannedQRCodeOfVisitableCheckpointEvent event)
	{
		if (canScanQRCodes()) {
			Log.d("GoTeam", "Scanned QR code of visitable checkpoint \"" + event.getObject().getName() + "\"");
			
			Checkpoint checkpoint = event.getObject();
			// With no target set, every scanned checkpoint takes the non-target path.
			if (mActivityData.getTargetCheckpoint() != null && checkpoint.getId() == mActivityData.getTargetCheckpoint().getId()) {
				scannedQRCodeOfTargetCheckpoint();
			} else {
				scannedQRCodeOfNonTargetCheckpoint(checkpoint);
			}
		}
	}
	
	public void onEvent(ScannedInvalidQRCodeEvent event)
	{
		if (canScanQRCodes()) {
			Log.d("GoTeam", "Scanned invalid QR code");
			BaseDialog dialog = new SimpleDialog.Builder()
			.text(R.string.invalid_checkpoint_selection_qr_message)
			.build();
			
			mViewManager.showDialog(dialog, true, 5000);
		}
	}
	
	public void onEvent(InsideVisitableGPSCheckpointEvent event)
	{
		// Defaults to false, so GPS arrivals are ignored unless a subclass opts in.
		if (canArriveToGPSCheckpoints()) {
			
			Log.d("GoTeam", "Hit visitable checkpoint \"" + event.getObject().getName() + "\"");

			Checkpoint checkpoint = event.getObject();
			if (mActivityData.getTargetCheckpoint() != null && checkpoint.getId() == mActivityData.getTargetCheckpoint().getId()) {
				insideTargetCheckpoint();
			} else {
				insideNonTargetCheckpoint(checkpoint);
			}
		}
	}
	
	public void onEvent(OutOfActivityZoneEvent event)
	{
		if (shouldHandleOutOfActivityZone()) {
			Log.d("GoTeam", getClass().getSimpleName()  + ": handling OutOfActivityZoneEvent");
			// Pushes the zone state on top of this one instead of replacing it as changeState
			// does.
			mStateChanger.pushState(OutOfActivityZoneState.class, null);
		}
	}

	public void onEvent(KeysChangedEvent event){
		// Split from eventHandler so a subclass can override onEvent, adjust the event, then still
		// reach the shared dialog logic.
		eventHandler(event);
	}
	
	public void eventHandler(KeysChangedEvent event)
	{
		// The grant dialog appears only when at least one key was gained and the event asks for
		// it.
		if(event.getGotKeysCounts().totalCount() != 0 && event.getShowKeyGrantDialog()){
			mViewManager.showDialog(KeysGrantedDialog.keysGrantedDialog(event, mKeyManager), true);
		}
	}
	
	// MARK: - Private methods
	
	/**
	 * Called from onEvent(ScannedQRCodeOfVisitableCheckpointEvent)
	 */
	private void scannedQRCodeOfTargetCheckpoint()
	{
		Log.d("GoTeam", "Scanned QR code of target checkpoint");
		gotoTargetCheckpoint();
	}
	
	/**
	 * Called from onEvent(ScannedQRCodeOfVisitableCheckpointEvent)
	 */
	private void scannedQRCodeOfNonTargetCheckpoint(Checkpoint checkpoint)
	{
		Log.d("GoTeam", "Scanned the QR code of invisible or non-target checkpoint. invisible:" + checkpoint.isInvisibleCheckpoint());
		// Instantly activated checkpoints skip the approval dialog and go straight to the key
		// check.
		if (checkpoint.getActivateInstantly()) {
			Log.d("GoTeam", "Checkpoint has activateInstantly flag enabled. Skipping approval dialog");
			gotoCheckpointCheckingKeys(checkpoint);
		} else {
			gotoCheckpointAskingApproval(checkpoint);
		}
	}
	
	/**
	 * Called from onEvent(InsideVisitableGPSCheckpointEvent)
	 */
	private void insideTargetCheckpoint()
	{
		Log.d("GoTeam", "Hit target checkpoint");
		gotoTargetCheckpoint();
	}
	
	private void insideNonTargetCheckpoint(Checkpoint checkpoint)
	{
		Log.d("GoTeam", "Hit an invisible or non-target checkpoint. Invisible:" + checkpoint.isInvisibleCheckpoint());
		if (checkpoint.getActivateInstantly()) {
			Log.d("GoTeam", "Checkpoint has activateInstantly flag enabled. Skipping approval dialog");
			gotoCheckpointCheckingKeys(checkpoint);
		} else if (!mActivityData.isNonTargetCheckpointDialogShowing() && (new Date().getTime()) - mActivityData.getLastNonTargetCheckpointDialogCloseTime() >= 30000L) {
			gotoCheckpointAskingApproval(checkpoint);
		} else {
			Log.d("GoTeam", "Will not show a dialog, because it is showing or has been shown within last 30 seconds");
		}
	}
	
	// MARK: - Overridden setters
	
	@Override
	public void setActivityData(ActivityData activityData)
	{
		// Each of these three setters rebuilds the router, so it always reflects the latest of the
		// three values.
		super.setActivityData(activityData);
		
		updateOfflineRouter();
	}
	
	@Override
	public void setActivity(Activity activity)
	{
		super.setActivity(activity);
		
		updateOfflineRouter();
	}
	
	@Override
	public void setKeyManager(IKeyManager keyManager)
	{
		super.setKeyManager(keyManager);
		
		updateOfflineRouter();
	}
	
	// MARK: - Other private methods
	
	private void setupHeaderButtons()
	{
		// All three buttons come from the same predicates the event handlers check.
		mViewManager.setQRCodeButtonHidden(!canScanQRCodes());
		mViewManager.setMapCompassButtonHidden(!canUseMap() || !canUseCompass());
		mViewManager.setOnDemandTaskButtonHidden(!canPerformOnDemandTasks());
	}
	
	/**
	 * Can be used to hide/show the qr code button e.g. if new qr codes become visitable.
	 */
	public void updateQrCodeButtonVisibility()
	{
		mViewManager.setQRCodeButtonHidden(!canScanQRCodes());
	}
	
	private void updateOfflineRouter()
	{
		// Until all three are set, the previous router, or null, is kept.
		if (mActivityData != null && mActivity != null && mKeyManager != null) {
			mOfflineRouter = new OfflineRouter(mActivityData, mActivity, mKeyManager);		    
		}
	}
	
	/**
	 * A null zone falls back to the template's activity zone; a null random coordinate leaves the
	 * location unchanged.
	 */
	protected void setFakeCoordinateInside(GeoPolygon zone)
	{
		if (zone == null) {
			zone = mActivity.getTemplate().getZone();
		}
		GeoCoordinate insideCoordinate = zone.calculateRandomCoordinateNearbyCenter(2.5);
		
		if (insideCoordinate != null) {
			mLocationManager.moveTo(insideCoordinate);
		}
	}

	/**
	 * A null coordinate does nothing; otherwise the location moves to a random point near it,
	 * passing 2.5 as for the zone variant.
	 */
	protected void setFakeCoordinateInside(GeoCoordinate coord)
	{
		if (coord != null) {
			GeoCoordinate c = coord.randomNearbyCoordinate(2.5);
			mLocationManager.moveTo(c);
		}
	}
	
	private void gotoCheckpointAskingApproval(final Checkpoint checkpoint)
	{
		// Below silent mode 2, sound values 0 to 2 pick a sound and 3 vibrates; otherwise any
		// value below 4 vibrates, and other values give no feedback.
		if (mActivity.getTemplate().getSilentMode() < 2) {
			switch (checkpoint.getUseAlternativeSound()) {
			case 0:
				mSoundPlayer.playSound(ISoundPlayer.Sound.ARRIVED_TO_CHECKPOINT, true);
				break;
			case 1:
				mSoundPlayer.playSound(ISoundPlayer.Sound.ALTERNATIVE_ARRIVED_TO_CHECKPOINT, true);
				break;
			case 2:
				mSoundPlayer.playSound(ISoundPlayer.Sound.TOKS_ARRIVED_TO_CHECKPOINT, true);
				break;
			case 3:
				mSoundPlayer.vibrate();
				break;
			}
		} else if (checkpoint.getUseAlternativeSound() < 4) {
			mSoundPlayer.vibrate();
		}

		// Only GPS checkpoint dialogs block further approval dialogs
		if (!checkpoint.isQRCheckpoint()) {
			mActivityData.setNonTargetCheckpointDialogShowing(true);
		}
		
		// Hidden checkpoints use different dialog text from visible non-target ones.
		int dialogTextId = checkpoint.isInvisibleCheckpoint() ? R.string.state_owtc_goto_hidden_checkpoint : R.string.state_owtc_goto_non_target_checkpoint;
		BaseDialog dialog = new SimpleDialog.Builder()
		.text(dialogTextId, checkpoint.getName())
		.cancellable(true)
		.callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
			@Override
			public void call(SimpleDialog dialog, Boolean ok)
			{
				// Only confirmation proceeds; cancelling just closes the dialog and fires the
				// close callback.
				if (ok) {
					gotoCheckpointCheckingKeys(checkpoint);
				}
			}
		})
		.build();
		
		// Clears the flag and stamps the close time for GPS checkpoints, starting the 30 second
		// window whether the team accepted or cancelled.
		dialog.addCloseCallback(new CallbackBlock<BaseDialog>() {
			@Override
			public void call(BaseDialog dialog)
			{
				if (!checkpoint.isQRCheckpoint()) {
					resetNonTargetCheckpointDialogState();
				}
			}
		});
		
		mViewManager.showDialog(dialog);
	}
	
	private void gotoCheckpointCheckingKeys(final Checkpoint checkpoint)
	{
		// When the key requirement dialog is enabled but usingKeysDialog returns null, the
		// checkpoint is entered directly as if no dialog were needed.
		if (checkpoint.getShowKeyRequirementDialog()) {
			UsingKeysDialog usingDialog = UsingKeysDialog.usingKeysDialog(checkpoint, mKeyManager, new  CallbackBlock.P0() {
				@Override
				public void call()
				{
					// The target is set before the state change because CheckpointState reads it
					// on entry.
					mActivityData.setTargetCheckpoint(checkpoint);
					gotoTargetCheckpoint();
				}
			});
			if (usingDialog != null) {
				mViewManager.showDialog(usingDialog);
			} else {
				mActivityData.setTargetCheckpoint(checkpoint);
				gotoTargetCheckpoint();
			}
		} else {
			mActivityData.setTargetCheckpoint(checkpoint);
			gotoTargetCheckpoint();
		}
	}
	
	private void resetNonTargetCheckpointDialogState()
	{
		// Stamps the time before clearing the flag, both on dialog close and on exit.
		mActivityData.setLastNonTargetCheckpointDialogCloseTime(new Date().getTime());
		mActivityData.setNonTargetCheckpointDialogShowing(false);
	}
}
