/*
 * Holds the team at the start until launch. It registers for events, shows the waiting view, then
 * either announces the countdown at once when the template auto-launches, or asks the backend for
 * permission every 2 seconds until it gets true. When LaunchCountdownFinishedEvent arrives, it
 * signals the start, starts the play timer and moves to SelectingNextTargetState. The map, QR
 * scanning and on-demand tasks stay disabled throughout.
 */
package fi.fennovo.goteam.client.states;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.events.LaunchCountdownFinishedEvent;
import fi.fennovo.goteam.client.events.LaunchCountdownStartedEvent;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.sound.ISoundPlayer;

import java.util.Map;

public class WaitingForLaunchState
        extends ActivityState<Object> {

    @Override
    public void enterWithResumingFlag(boolean resuming, Map<String, Object> extraInfo) {

        super.enterWithResumingFlag(resuming, extraInfo);

        // A no-GPS game gets a fake coordinate inside the start area on a fresh entry only, so a
        // resumed entry keeps the coordinate it already has.
        if (!resuming && getActivityTemplate().getNoGpsGame()) {
            setFakeCoordinateInside(getActivityTemplate().getStartArea());
        }

        // Registration comes before the countdown can begin, so the finishing event is not missed.
        Helpers.registerEvents(this, true);

        showWaitingForLaunchView();

        if (getActivityTemplate().getTeamAutolaunch()) {
            startCountdown();
        } else {
            pollServerForPermissionToStart();
        }
    }

    @Override
    public String getPersistenceId() {
        return "waitingForLaunchState";
    }

    @Override
    public boolean canScanQRCodes() {
        return false;
    }

    @Override
    public boolean canPerformOnDemandTasks() {
        return false;
    }

    @Override
    public boolean canUseMap() {
        return false;
    }

    private void showWaitingForLaunchView() {
        Log.d("GoTeam", "Showing waiting for launch view");

        mViewManager.showView(ViewManager.ViewId.WAITING_FOR_LAUNCH_VIEW);
    }

    private void startCountdown() {
        Log.d("GoTeam", "Starting launch countdown");

        // announce that the launch countdown has started
        EventBus.getDefault().post(new LaunchCountdownStartedEvent());
    }

    /**
     * Only a successful true answer stops the loop. An error or false schedules another request
     * 2000 ms later on the view manager's handler, and this repeats with no limit on attempts.
     */
    private void pollServerForPermissionToStart() {
        Log.d("GoTeam", "Asking backend for permission to start playing");

        mBackend.isPermissionToStartPlaying(new NetworkCallback<Boolean>() {
            @Override
            public void call(Boolean arg) {
                if (hasError()) {
                    Log.e("GoTeam", "Error asking for launch permission: " + getError().getHttpStatusCode());
                } else {
                    if (arg) {
                        startCountdown();
                        return;
                    }
                }

                // keep polling the server
                mViewManager.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pollServerForPermissionToStart();
                    }
                }, 2000);
            }
        });
    }

    public void onEvent(LaunchCountdownFinishedEvent event) {
        Log.d("GoTeam", "Countdown finished");
        startPlayingActivity();
    }

    private void startPlayingActivity() {
        Log.d("GoTeam", "Team launched");

        // A silent mode below 1 plays the start sound, and any higher value vibrates instead.
        if (mActivity.getTemplate().getSilentMode() < 1) {
            mSoundPlayer.playSound(ISoundPlayer.Sound.ACTIVITY_STARTED, false);
        } else {
            mSoundPlayer.vibrate();
        }

        // The play timer starts before the state change, so the next state finds it already
        // running.
        mPlayTimer.startPlayTimer();

        mStateChanger.changeState(SelectingNextTargetState.class, null);
    }
}
