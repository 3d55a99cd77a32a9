/*
 * Guides a team from its current place to the chosen target checkpoint and decides when that
 * travel ends, is skipped or is cancelled. On a fresh entry it may credit the connection's points
 * and creates a transition timer and a hint timer in mModel. On every entry it checks key
 * requirements and picks a view. Both timers report expiry through EventTimer.Finished events that
 * carry one of two string tags. A lapsed transition shows a dialog and then skips to
 * CheckpointState. A lapsed hint swaps the hint view for directions. exit pauses the timers and
 * resumeTimers restarts them, so a resumed entry continues with the time that was left.
 */
package fi.fennovo.goteam.client.states;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.CheckPointSelectedFromMapEvent;
import fi.fennovo.goteam.client.events.CoordinateUpdatedEvent;
import fi.fennovo.goteam.client.events.KeysChangedEvent;
import fi.fennovo.goteam.client.events.MapCompassButtonClickedEvent;
import fi.fennovo.goteam.client.events.PointsChangedEvent;
import fi.fennovo.goteam.client.events.TargetCheckpointSkippedEvent;
import fi.fennovo.goteam.client.models.backend.activity.ActivityTemplate;
import fi.fennovo.goteam.client.models.backend.activity.Checkpoint;
import fi.fennovo.goteam.client.models.backend.activity.Connection;
import fi.fennovo.goteam.client.models.runtime.EventTimer;
import fi.fennovo.goteam.client.models.runtime.state.TravellingToCheckpointStateModel;
import fi.fennovo.goteam.client.models.runtime.view.GuideHintViewModel;
import fi.fennovo.goteam.client.models.runtime.view.GuideViewModel;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.sound.ISoundPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravellingToCheckpointState
        extends TravellingState<TravellingToCheckpointStateModel> {

    /**
     * Tags handed to each EventTimer and compared in onEvent(EventTimer.Finished) to tell which
     * timer fired, so the two values must differ.
     */
    public static final String EventRanOutOfTransitionTime = "ran_out_of_transition_time";
    public static final String EventHintShowTimeIsUp = "hint_show_time_is_up";

    public TravellingToCheckpointState() {
        super(TravellingToCheckpointStateModel.class);
    }

    @Override
    public void enterWithResumingFlag(boolean resuming, Map<String, Object> extraInfo) {

        super.enterWithResumingFlag(resuming, extraInfo);

        // Points and new timers are set up only on a fresh entry, so a resumed entry neither
        // credits the connection twice nor restarts timers that already have partly elapsed time.
        if (!resuming) {
            Connection conn = mActivityData.getCurrentConnection();
            Checkpoint cp = mActivityData.getTargetCheckpoint();

            // The start-area connection pays out only under TEAM start routing. Any other
            // connection pays out only when the previous checkpoint routes as TEAM or PRIORITIZED,
            // so for a non-start-area connection getPreviousCheckpoint must not be null. A null
            // connection credits nothing.
            if (conn != null && (
                    // normal start area connection, which uses TEAM routing
                    ((conn.isStartAreaConnection() && ActivityTemplate.RoutingType.TEAM.eq(mActivity.getTemplate().getStartRoutingType()))
                    // or a normal connection, where the previous checkpoint uses TEAM or PRIORITIZED routing
                    || (!conn.isStartAreaConnection() && (
                    ActivityTemplate.RoutingType.TEAM.eq(mActivityData.getPreviousCheckpoint().getRoutingType())
                            || ActivityTemplate.RoutingType.PRIORITIZED.eq(mActivityData.getPreviousCheckpoint().getRoutingType())
                    )))
                )) {
                mActivityData.addPoints(conn.getPoints());
            }

            // With no connection, or one without a limited transition time, no timer is created
            // and canScanQRCodes skips its time check.
            if (conn != null && conn.hasLimitedTransitionTime()) {
                mModel.setTransitionTimer(new EventTimer(conn.getTransitionTime(), EventRanOutOfTransitionTime));
            }

            // cp is dereferenced here, so a target checkpoint must already be set on a fresh
            // entry.
            if (cp.shouldHintTimerBeShown()) {
                mModel.setHintHideTimer(new EventTimer(cp.getHintTimeout(), EventHintShowTimeIsUp));
            }
        }

        // The key check comes first. Failing it, or a floating target, leaves the state without
        // registering for events or resuming timers, so none of the handlers below run in those
        // cases.
        if (!isKeyRequirementMetForTargetCheckpoint()) {
            cancelTravel();
        } else if (mActivityData.getTargetCheckpoint().isFloatingCheckpoint()) {
            gotoTargetCheckpoint();
        } else {
            // hint timer is still running or checkpoint wants to show hints immediately
            if ((mModel.getHintHideTimer() != null && mModel.getHintHideTimer().remainingTime() > 0)
                    || (mActivityData.getTargetCheckpoint().shouldOptionalHintBeShown() && mActivity.getTemplate().getEnableMapView())) {
                showHintView();
            } else {
                showDirectionsView();
            }

            Helpers.registerEvents(this, true);

            // Timers resume after the view is shown, so the timer bar and pie progress start over
            // the view that was just picked.
            resumeTimers();
        }
    }

    /**
     * Pausing instead of discarding the timers keeps their remaining time in mModel, and
     * resumeTimers picks it up on the next resuming entry.
     */
    @Override
    public void exit() {
        mViewManager.stopAndHideTimerBar();
        mViewManager.stopAndHidePieProgress();

        if (mModel.getTransitionTimer() != null) {
            mModel.getTransitionTimer().pause();
        }
        if (mModel.getHintHideTimer() != null) {
            mModel.getHintHideTimer().pause();
        }

        super.exit();
    }


    @Override
    public String getPersistenceId() {
        return "travellingToCheckpointState";
    }

    @Override
    public boolean canArriveToGPSCheckpoints() {
        return true;
    }

    /**
     * Scanning is refused once the transition timer reaches zero or less. With no transition timer
     * the decision falls to the base class.
     */
    @Override
    protected boolean canScanQRCodes() {
        // transition time must not have run out
        if (mModel.getTransitionTimer() != null &&
                mModel.getTransitionTimer().remainingTime() <= 0) {
            Log.d("GoTeam", "transition time has ran out while scanning QR code.");
            return false;
        }

        return super.canScanQRCodes();
    }

    /**
     * The map is chosen only when the guide view is not already showing, the target is not a QR
     * checkpoint and the map may be used. Example: for a QR target the QR scan view appears even
     * when the map is allowed.
     */
    private void showDirectionsView() {
        if (!mViewManager.isCurrentView(ViewManager.ViewId.GUIDE_VIEW)
                && !mActivityData.getTargetCheckpoint().isQRCheckpoint()
                && canUseMap()) {
            showMapView();
        } else {
            showGuideOrQRScanView();
        }
    }

    private void showGuideOrQRScanView() {
        if (mActivityData.getTargetCheckpoint().isQRCheckpoint()) {
            showQRScanView();
        } else {
            showGuideView();
        }
    }

    @Override
    protected void guideViewChangeHook(GuideViewModel model) {
        model.setTarget(mActivityData.getTargetCheckpoint());
    }

    /**
     * Inside the graph, a discovery target leaves the model's checkpoint list as it was set before
     * this hook. Outside the graph, the target is added to the starting checkpoints unless it is
     * already there or is a discovery checkpoint. That add writes into the list returned by
     * routableGraphStartingCheckpoints, so that list must accept additions.
     */
    @Override
    protected void mapViewChangeHook(MapViewModel model) {
        model.setTarget(mActivityData.getTargetCheckpoint());

        if (mActivityData.isTeamInsideGraph()) {
            // the team is in the activity network. Only show the target checkpoint
            //on the map view instead of all checkpoints in the game unless it's a discovery checkpoint,
            if (!mActivityData.getTargetCheckpoint().getDiscoveryCheckpoint())
                model.setCheckpoints(Arrays.asList(mActivityData.getTargetCheckpoint()));
        } else {
            // we're not in activity graph yet. Must be heading to start checkpoint
            List<Checkpoint> cpList = mOfflineRouter.routableGraphStartingCheckpoints();
            if (mActivityData.getTargetCheckpoint() != null
                    && !cpList.contains(mActivityData.getTargetCheckpoint())
                    && !mActivityData.getTargetCheckpoint().getDiscoveryCheckpoint()) {
                cpList.add(mActivityData.getTargetCheckpoint());
            }
            model.setCheckpoints(cpList);
        }
    }

    /**
     * The image id is set only when the checkpoint has a hint picture. The scan button follows
     * whether the target is a QR checkpoint.
     */
    private void showHintView() {
        Log.d("GoTeam", "Showing hint view");

        GuideHintViewModel m = new GuideHintViewModel();

        Checkpoint cp = mActivityData.getTargetCheckpoint();

        m.setHintText(cp.getHintText());
        m.setShowScanQRCodeButton(cp.isQRCheckpoint());

        if (cp.getHintPicture() != null) {
            m.setHintImageId(cp.getHintPicture().getId());
        }

        mViewManager.showMapButton(true);
        mViewManager.showView(ViewManager.ViewId.GUIDE_HINT_VIEW, m);
    }

    /**
     * Reuses the hint view with its text and image cleared and the scan button forced on, so a QR
     * target gets a bare scanning screen.
     */
    private void showQRScanView() {
        Log.d("GoTeam", "Showing scan QR code view");

        GuideHintViewModel m = new GuideHintViewModel();
        m.setHintText(null);
        m.setHintImageId(null);
        m.setShowScanQRCodeButton(true);

        mViewManager.showMapButton(true);
        mViewManager.showView(ViewManager.ViewId.GUIDE_HINT_VIEW, m);
    }

    /**
     * The transition timer resumes whenever it exists, even with no time left. The hint timer
     * resumes only with time remaining, so an expired hint shows no pie progress.
     */
    private void resumeTimers() {
        if (mModel.getTransitionTimer() != null) {
            resumeTransitionTimer();
        }

        if (mModel.getHintHideTimer() != null && mModel.getHintHideTimer().remainingTime() > 0) {
            resumeHintHideTimer();
        }
    }

    private void resumeTransitionTimer() {
        EventTimer timer = mModel.getTransitionTimer();

        // remainingTime is in milliseconds, so 12400 ms is logged as 12.
        Log.d("GoTeam", "Starting transition timer with delay: " + Math.round(timer.remainingTime() / 1000f));

        timer.resume();

        // The bar receives both remaining and total duration, so a resumed timer starts partly
        // drained.
        mViewManager.startTimerBar(timer.remainingTime(), timer.getDurationMilliSeconds());
    }

    private void resumeHintHideTimer() {
        EventTimer timer = mModel.getHintHideTimer();

        Log.d("GoTeam", "Starting hint hide timer with delay: " + Math.round(timer.remainingTime() / 1000f));

        timer.resume();

        mViewManager.startPieProgress(timer.remainingTime(), timer.getDurationMilliSeconds());
    }

    private void ranOutOfTransitionTime() {
        Log.d("GoTeam", "Ran out of transition time");

        // A silent mode below 1 plays the sound, and any higher value vibrates instead.
        if (mActivity.getTemplate().getSilentMode() < 1) {
            mSoundPlayer.playSound(ISoundPlayer.Sound.RAN_OUT_OF_TRANSITION_TIME, false);
        } else {
            mSoundPlayer.vibrate();
        }

        mViewManager.stopAndHideTimerBar();

        // notify user with a dialog
        BaseDialog dialog = new SimpleDialog.Builder()
                .text(R.string.state_owtc_route_timer_timeout)
                .build();

        // The skip runs in the close callback, so the state changes only after the dialog closes.
        dialog.addCloseCallback(new CallbackBlock<BaseDialog>() {
            @Override
            public void call(BaseDialog param) {
                skipTargetCheckpoint();
            }
        });

        // show it for 5 seconds before moving to next checkpoint
        mViewManager.showDialog(dialog, 5000);
    }

    private void hintShowTimeIsUp() {
        Log.d("GoTeam", "Hint show time is up");
        mViewManager.stopAndHidePieProgress();
        showDirectionsView();
    }

    /**
     * Finished events whose tag matches neither constant are ignored.
     */
    public void onEvent(EventTimer.Finished event) {
        if (EventRanOutOfTransitionTime.equals(event.getObject()))
            ranOutOfTransitionTime();
        else if (EventHintShowTimeIsUp.equals(event.getObject()))
            hintShowTimeIsUp();
    }

    /**
     * Picking the current target again does nothing. A different pick becomes the target and this
     * state is entered again through the state changer.
     */
    public void onEvent(CheckPointSelectedFromMapEvent event) {
        Log.d("GoTeam", "Team selected checkpoint from map");

        Checkpoint cp = event.getObject();

        if (cp.getId() != mActivityData.getTargetCheckpoint().getId()) {
            logSelectedCheckpoint(cp);

            mActivityData.setTargetCheckpoint(cp);

            mStateChanger.changeState(TravellingToCheckpointState.class, null);
        }
    }

    /**
     * Toggles views. From the map it goes to the hint when the checkpoint wants an optional hint,
     * otherwise to the guide or QR scan view. From any other view it goes to the map.
     */
    public void onEvent(MapCompassButtonClickedEvent event) {
        Log.d("GoTeam", "Team pushed compass/map button");

        if (mViewManager.isCurrentView(ViewManager.ViewId.MAP_VIEW)) {
            if (mActivityData.getTargetCheckpoint().shouldOptionalHintBeShown()) {
                showHintView();
            } else {
                showGuideOrQRScanView();
            }
        } else {
            showMapView();
        }
    }

    public void onEvent(TargetCheckpointSkippedEvent event) {
        Log.d("GoTeam", "Team skipped target checkpoint");

        skipTargetCheckpoint();
    }

    public void onEvent(PointsChangedEvent event) {
        reloadMapViewIfVisible();
    }

    /**
     * New or lost keys can make the target unreachable, and then travel is cancelled and a new
     * target is chosen.
     */
    @Override
    public void onEvent(KeysChangedEvent event) {
        super.onEvent(event);

        if (!isKeyRequirementMetForTargetCheckpoint()) {
            cancelTravel();
        } else {
            reloadMapViewIfVisible();
        }
    }

    /**
     * A one-shot flag. The first coordinate update after it is set clears it and reloads the map,
     * and later updates do nothing until it is set again.
     */
    public void onEvent(CoordinateUpdatedEvent event) {
        if (mActivityData.getAccessibleCheckpointsWithVisibilityRange()) {
            mActivityData.setAccessibleCheckpointsWithVisibilityRange(false);
            reloadMapViewIfVisible();
        }
    }

    /**
     * The skipcheckpoint flag goes to CheckpointState in the extraInfo map.
     */
    private void skipTargetCheckpoint() {
        Log.d("GoTeam", "Skipping target checkpoint");

        Map<String, Object> params = new HashMap<>();
        params.put("skipcheckpoint", true);

        mStateChanger.changeState(CheckpointState.class, params);
    }

    private void logSelectedCheckpoint(Checkpoint cp) {
        Log.d("GoTeam", String.format("Selected checkpoint \"%s\" as target. QR:%b floating:%b invisible:%b",
                cp.getName(),
                cp.isQRCheckpoint(),
                cp.isFloatingCheckpoint(),
                cp.isInvisibleCheckpoint()));
    }

    private void cancelTravel() {
        Log.d("GoTeam", "Cancelling travel and going back to select a new target");

        // The target is cleared before leaving, so SelectingNextTargetState starts with no target.
        mActivityData.setTargetCheckpoint(null);
        mStateChanger.changeState(SelectingNextTargetState.class, null);
    }

    private boolean isKeyRequirementMetForTargetCheckpoint() {
        return mOfflineRouter.isKeyRequirementMetForCheckpoint(mActivityData.getTargetCheckpoint());
    }

    /**
     * The QR button visibility is refreshed even when the map is not showing. The map itself is
     * rebuilt only when it is the current view.
     */
    private void reloadMapViewIfVisible() {
        updateQrCodeButtonVisibility();

        if (mViewManager.isCurrentView(ViewManager.ViewId.MAP_VIEW)) {
            showMapView();
        }
    }
}
