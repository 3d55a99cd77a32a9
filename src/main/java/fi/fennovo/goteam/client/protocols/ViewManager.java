/*
 * Contract the screen layer offers to game logic: switching the main view by id, optionally with a
 * view model, and asking which view is current; showing dialogs and closing the non-persistent
 * ones; loading indicators; map, compass, QR and on-demand task buttons; timer bars and pie
 * progress between a start and end time; and launching the share screen, QR scanner, video
 * recorder and image picker. It also exposes a Handler and a Blinker that callers share.
 */
package fi.fennovo.goteam.client.protocols;

import android.graphics.Bitmap;
import android.os.Handler;

import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.models.runtime.view.ViewModel;
import fi.fennovo.goteam.client.utilities.Blinker;

public interface ViewManager
{
    /**
     * Ids accepted by showView and isCurrentView; NONE is one more value beside the named views.
     */
    enum ViewId {
        CONNECTION_SELECTION_VIEW,
        GUIDE_HINT_VIEW,
        GUIDE_VIEW,
        MAP_VIEW,
        ON_DEMAND_TASKS_LEFT_VIEW,
        TASK_FEEDBACK_VIEW,
        TASK_QUEUE_VIEW,
        TASK_SUPERVISOR_PASSWORD_VIEW,
        TASK_VIEW,
        WAITING_FOR_LAUNCH_VIEW,
        NONE,
    }

    void showView(ViewId viewId);
    void showView(ViewId viewId, ViewModel viewModel);

    boolean isCurrentView(ViewId viewId);

    void showDialog(BaseDialog dialog);
    void showDialog(BaseDialog dialog, boolean shouldSnapBack);
    /**
     * Further overloads take an expiration timeout, alone or with the snap-back flag.
     */
    void showDialog(final BaseDialog dialog, long expirationTimeout);
    void showDialog(final BaseDialog dialog, boolean shouldSnapBack, long expirationTimeout);
    void closeAllNonPersistentDialogs();

    void setMapCompassButtonHidden(boolean hidden);
    void showLoadingDialog(int loadingMessage);
    void showLoadingDialog();
    void hideLoadingDialog();
    void showSocialMediaShareScreen(Bitmap bitmap);

    void showMapButton(boolean isVisible);
    void showQRCodeScanner();

    void setQRCodeButtonHidden(boolean visibility);
    void setOnDemandTaskButtonHidden(boolean visibility);

    Handler getHandler();
    Blinker getBlinker();
    void startTimerBar(long startTime, long endTime);
    void stopAndHideTimerBar();
    void startPieProgress(long startTime, long endTime);
    void stopAndHidePieProgress();

    void showVideoRecorder(long requestCode);
    void showImagePicker(long taskId);
}
