/*
 * Keeps a list of the network tasks started under it and supplies a Context for them.
 * NetworkTask.startParallel adds a task, delivery or cancel removes it, and onDestroy cancels
 * whatever is left. getContext returns the bound application context, falling back to
 * AndroidUtilsLib's when onCreateGlobal has not run.
 */
package fi.brivevo.androidutilslib.context;

import android.app.Activity;
import android.content.Context;

import fi.brivevo.androidutilslib.AndroidUtilsLib;
import fi.brivevo.androidutilslib.task.NetworkTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the network tasks started for one screen (or, created with onCreateGlobal, for the whole app).
 * Tasks keep running and delivering while paused; onDestroy cancels the ones still running.
 * Used on the main thread only.
 */
public class WorkContext {
    private final List<NetworkTask> mTasks = new ArrayList<NetworkTask>();
    private Context mContext;

    public WorkContext() {
    }

    /** Binds to the application context of the activity, so tasks do not hold the activity. */
    public void onCreateGlobal(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    public void onResume() {
        // Nothing to resume: delivery is never held back while paused.
    }

    public void onPause() {
        // Tasks keep delivering while paused (timers of the caller rely on it).
    }

    public void onDestroy() {
        // Iterates a copy because each task's cancel calls removeTask on this list, which would
        // break an iteration over mTasks itself.
        List<NetworkTask> tasks = new ArrayList<NetworkTask>(mTasks);
        mTasks.clear();
        for (NetworkTask task : tasks) {
            task.cancel();
        }
    }

    public Context getContext() {
        // Null when neither onCreateGlobal nor AndroidUtilsLib.onAppCreate has run.
        return mContext != null ? mContext : AndroidUtilsLib.getAppContext();
    }

    public void addTask(NetworkTask task) {
        mTasks.add(task);
    }

    public void removeTask(NetworkTask task) {
        mTasks.remove(task);
    }
}
