/*
 * Counts down a duration from a wall-clock start time and posts a Finished event carrying the
 * event string on the default EventBus when it runs out. resume schedules the callback for the
 * remaining time and pause cancels it, but the clock keeps running while paused. A timer resumed
 * after its time has passed fires at once. restoreTimer and the three getters share property
 * names, so Jackson can save a timer and restore it with its original start.
 */
package fi.fennovo.goteam.client.models.runtime;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.events.PayloadAbstractEvent;

public class EventTimer {
    /**
     * One static handler on the main looper serves every timer, so callbacks always run on the
     * main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTimer = null;
    private long mDuration;
    private String mEvent;
    private long mStartTime;

    public EventTimer(long duration, String event) {
        mDuration = duration;
        mEvent = event;
        mStartTime = System.currentTimeMillis();
    }

    public void resume() {
        // This guard prevents double scheduling. A zero or negative duration, or a null event,
        // never schedules anything.
        if (mTimer == null && mDuration > 0 && mEvent != null) {
            mTimer = new Runnable() {
                @Override
                public void run() {
                    timerCallback();
                }
            };
            // For example, with a duration of 60000 ms and a start 20000 ms ago, the event posts
            // after 40000 ms.
            mHandler.postDelayed(mTimer, remainingTime());
        }
    }

    public void pause() {
        if (mTimer != null) {
            mHandler.removeCallbacks(mTimer);
            // Clearing the runnable lets a later resume schedule again. The callback itself never
            // clears it, so after firing, resume does nothing until pause is called.
            mTimer = null;
        }
    }

    public long remainingTime() {
        return Math.max(mDuration - elapsedTime(), 0);
    }

    public long elapsedTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    private void timerCallback() {
        EventBus.getDefault().post(new Finished(mEvent));
    }

    public static class Finished extends PayloadAbstractEvent<String> {
        public Finished(String object) {
            super(object);
        }
    }

    @JsonCreator
    public static EventTimer restoreTimer(@JsonProperty("durationMilliSeconds") long duration,
                                          @JsonProperty("startTimeMilliSeconds") long startTime,
                                          @JsonProperty("event") String event) {
        EventTimer timer = new EventTimer(duration, event);
        // This overrides the constructor's current time, so the elapsed time counts from the saved
        // start.
        timer.mStartTime = startTime;
        return timer;
    }

    public long getDurationMilliSeconds() {
        return mDuration;
    }

    public long getStartTimeMilliSeconds() {
        return mStartTime;
    }

    public String getEvent() {
        return mEvent;
    }
}
