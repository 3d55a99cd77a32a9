/*
 * Runs onTrigger repeatedly on the main thread's Handler while the action is enabled. Enabling
 * posts the trigger runnable at once, and it then reposts itself every mPeriod milliseconds;
 * disabling removes it. Removing before posting keeps a single pending trigger. A period changed
 * by setPeriod takes effect at the next repost.
 */
package fi.fennovo.goteam.client.actions.periodic;

import android.os.Handler;
import android.os.Looper;

import fi.fennovo.goteam.client.actions.Action;

// Super class for periodic (not UI-based) actions
public abstract class PeriodicAction extends Action {

    private int mPeriod = -1;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PeriodicAction() {
        super(false);
    }

    protected PeriodicAction(boolean listenToEvents) {
        super(listenToEvents);
    }

    private final Runnable mTriggerRunnable = new Runnable() {
        @Override
        public void run() {
            onTrigger();
            mHandler.postDelayed(this, mPeriod);
        }
    };

    protected abstract void onTrigger();

    public void setPeriod(int periodMS) {
        mPeriod = periodMS;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if(isEnabled() && !enabled) {
            mHandler.removeCallbacks(mTriggerRunnable);
        }
        if(!isEnabled() && enabled) {
            mHandler.removeCallbacks(mTriggerRunnable);
            mHandler.post(mTriggerRunnable);
        }
        super.setEnabled(enabled);
    }

}
