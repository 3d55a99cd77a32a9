package fi.fennovo.goteam.client.network;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.actions.Action;
import fi.fennovo.goteam.client.actions.periodic.StatusUpdateAction;
import fi.fennovo.goteam.client.actions.periodic.TaskAnswerSendAction;
import fi.fennovo.goteam.client.events.StatusUpdateEvent;
import fi.fennovo.goteam.client.events.StatusUpdateFailedEvent;
import fi.fennovo.goteam.client.events.TaskAnswerSentEvent;
import fi.fennovo.goteam.client.events.TaskAnswerUploadFailedEvent;
import fi.fennovo.goteam.client.models.runtime.ActivityData;

import java.util.Map;

/**
 * Helper class for uploading uncommitted results for a completed activity to Activity server.
 */
@SuppressWarnings("unused")
public class ActivityResultUploader {
	/**
	 * Stays null until startUpload finds pending items, and the second assertion in startUpload
	 * uses it to catch a repeated start.
	 */
	private NetworkCallback<Integer> mProgressCallback = null;
	private ActivityData mActivityData;
	private Action[] mUsedActions;

	public ActivityResultUploader(ActivityData activityData, Map<String, Action> actions) {
		mActivityData = activityData;

		// Warn when the activity data is not marked as finished
		if (!ActivityData.ActivityStatus.Finished.equals(mActivityData.getActivityStatus())) {
			Log.w("GoTeam", "Created uploader for unfinished activity");
		}

		// Looked up by simple class name. Both actions must be in the map, since setActionsEnabled
		// calls setEnabled on every entry.
		mUsedActions = new Action[] {
				actions.get(TaskAnswerSendAction.class.getSimpleName()),
				actions.get(StatusUpdateAction.class.getSimpleName())
		};
	}

	/**
	 * Start uploading data, progress etc. is sent through the callback block.
	 *
	 * Progress is measured based on the number of uncommitted items in the various queues.
	 *
	 * @param callback Receives the upload progress (0-100) and any upload error.
	 */
	public void startUpload(NetworkCallback<Integer> callback) {
		// Assertions run only when the JVM enables them; otherwise neither condition is enforced.
		assert(ActivityData.ActivityStatus.Finished.equals(mActivityData.getActivityStatus())) : "Can only be created with finished activities";
		assert(mProgressCallback == null) : "Uploading has already been started!";

		// Clears any error left from an earlier use before the first report.
		callback.setError(null);

		if (mActivityData.getTaskAnswerSendQueue().isEmpty() &&
				mActivityData.getStatusUpdateSendQueue().isEmpty()) {
			// Nothing is queued, so 100 is reported at once. The callback is not stored, no events
			// are registered and the actions stay disabled.
			callback.call(100);
		} else {
			mProgressCallback = callback;
			mProgressCallback.call(progress());
			// Events are registered before the actions are enabled, so no sent or failed event is
			// missed.
			Helpers.registerEvents(this, true);
			setActionsEnabled(true);
		}
	}

	public void stopUpload() {
		setActionsEnabled(false);
		Helpers.registerEvents(this, false);
	}

	private void setActionsEnabled(boolean enabled) {
		for (Action action : mUsedActions) {
			action.setEnabled(enabled);
		}
	}

	/**
	 * An empty status update queue counts 10, and task answers count up to 90. Example: 3 queued
	 * and 1 sent gives round(90 * (1 - 3/4)) = 23, so the total is 23 or 33.
	 */
	private int progress() {
		int statusUpdateProgress = 0;
		int taskAnswerProgress = 0;

		if (mActivityData.getStatusUpdateSendQueue().isEmpty()) {
			// Status updates count as a single step
			statusUpdateProgress = 10;
		}

		if (mActivityData.getTaskAnswerSendQueue().isEmpty()) {
			// All task answers have been sent
			taskAnswerProgress = 90;
		} else {
			float currentSize = (float) mActivityData.getTaskAnswerSendQueue().size();
			// originalSize is at least currentSize, which is non-zero here, so the division is
			// never by zero.
			float originalSize = currentSize + mActivityData.getSentTaskAnswers().size();
			taskAnswerProgress = Math.round(90.0f * (1.0f - (currentSize / originalSize)));
		}

		return statusUpdateProgress + taskAnswerProgress;
	}

	public void onEvent(TaskAnswerSentEvent event) {
		mProgressCallback.setError(null);
		mProgressCallback.call(progress());
	}

	/**
	 * A failure still reports progress with the error attached, and the next success clears it.
	 */
	public void onEvent(TaskAnswerUploadFailedEvent event) {
		mProgressCallback.setError(event.getObject());
		mProgressCallback.call(progress());
	}

	public void onEvent(StatusUpdateEvent event) {
		mProgressCallback.setError(null);
		mProgressCallback.call(progress());
	}

	public void onEvent(StatusUpdateFailedEvent event) {
		mProgressCallback.setError(event.getObject());
		mProgressCallback.call(progress());
	}
}
