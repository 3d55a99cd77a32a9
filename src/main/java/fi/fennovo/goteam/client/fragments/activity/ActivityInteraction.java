package fi.fennovo.goteam.client.fragments.activity;

import android.os.Handler;

import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.location.ILocationManager;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.persistence.IBinaryDataProvider;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.themes.IThemeManager;
import fi.fennovo.goteam.client.videos.IVideoManager;

/**
 * Host contract for view fragments. ActivityViewFragment holds it through a weak reference, and
 * its accessors return null once the host is collected.
 */
public interface ActivityInteraction extends ViewManager {

	/**
	 * Return the activity data associated with this activity.
	 *
	 * @return Data of the ongoing activity.
	 */
	ActivityData getActivityData();

	/**
	 * Returns the backend activity model (models.backend.activity.Activity), not an Android
	 * activity.
	 */
	Activity getActivity_();

	/**
	 * Get the data provider handling all the binary data for this activity.
	 *
	 * @return Activity's associated data provider.
	 */
	IBinaryDataProvider getDataProvider();

	/**
	 * Get the key manager keeping track of the activity keys.
	 *
	 * @return Activity's key manager.
	 */
	IKeyManager getKeyManager();

	/**
	 * Show dialog.
	 *
	 * @param dialog Dialog to show.
	 */
	void showDialog(BaseDialog dialog);

	/**
	 * Show dialog and optionally make it persistent.
	 *
	 * @param dialog     Dialog to show.
	 * @param persistent Decide if this Dialog needs to be persisted across resume
	 *                   cycles.
	 */
	void showDialog(BaseDialog dialog, boolean persistent);

	/**
	 * Show dialog for a duration.
	 *
	 * @param dialog   Dialog to show.
	 * @param duration Maximum time in milliseconds the dialog will be shown.
	 */
	void showDialog(BaseDialog dialog, long duration);

	/**
	 * Show dialog for a duration and optionally persist it.
	 *
	 * @param dialog     Dialog to show.
	 * @param persistent Decide if this Dialog needs to be persisted across resume
	 *                   cycles.
	 * @param duration   Maximum time in milliseconds the dialog will be shown.
	 */
	void showDialog(BaseDialog dialog, boolean persistent, long duration);

	/**
	 * Close all the non persistent dialogs.
	 */
	void closeAllNonPersistentDialogs();

	/**
	 * Show the video recorder using activity's video manager.
	 *
	 * @param requestCode Request code to identify the call
	 */
	void showVideoRecorder(long requestCode);

	/**
	 * Get access to the loaded and currently used theme of this activity.
	 *
	 * @return Currently used theme associated with this activity.
	 */
	ITheme getTheme();

	public IVideoManager getVideoManager();

	public IThemeManager getThemeManager();

	public boolean isCurrentView(ViewId viewManager);

	/**
	 * Handler that fragments use to schedule UI work. ActivityContainerOverlay posts its timers,
	 * blinks and visibility changes on it.
	 */
	public Handler getHandler();

	/**
	 * Get the location manager of this activity.
	 *
	 * @return ILocationManager of this activity.
	 */
	ILocationManager getLocationManager();

	/**
	 * Show the QR code scanner.
	 */
	void showQRCodeScanner();

	/**
	 * Show image picker using activities image management system.
	 *
	 * @param requestCode Requestcode of this call
	 */
	void showImagePicker(final long requestCode);

	void popView();
}
