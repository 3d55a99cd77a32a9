/*
 * Hosts the screens of one running activity. It holds the injected managers and the activity
 * state, swaps child fragments for each view id, and runs dialogs, camera capture and sharing for
 * its children through ActivityInteraction. The lifecycle drives it: onCreate builds a main-thread
 * Handler and a Blinker and may rebuild an ActionTrack from saved JSON, onResume registers for
 * EventBus events and starts the track, onPause unregisters and saves it, and onDestroy stops it.
 * Map and non-map views live in separate containers, and showing one hides the other. Capture
 * results come back through onActivityResult, with the pending task element id and image Uri kept
 * in fields and in the saved state.
 */
package fi.fennovo.goteam.client.fragments.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.events.AboutExitResultEvent;
import fi.fennovo.goteam.client.events.ControllerChatMessageReadEvent;
import fi.fennovo.goteam.client.events.ExitConfirmationEvent;
import fi.fennovo.goteam.client.events.ImagePickedEvent;
import fi.fennovo.goteam.client.events.NewActivityChatMessagesEvent;
import fi.fennovo.goteam.client.events.NewClanChatMessagesEvent;
import fi.fennovo.goteam.client.events.NewControllerChatMessagesEvent;
import fi.fennovo.goteam.client.events.OtherChatMessageReadEvent;
import fi.fennovo.goteam.client.events.QRCodeScannedEvent;
import fi.fennovo.goteam.client.events.VideoRecordedEvent;
import fi.fennovo.goteam.client.fragments.BaseFragment;
import fi.fennovo.goteam.client.fragments.QRCodeScannerFragment;
import fi.fennovo.goteam.client.fragments.activity.map.MapViewFragment;
import fi.fennovo.goteam.client.fragments.activity.overlay.ActivityMenuFragment;
import fi.fennovo.goteam.client.keys.IKeyManager;
import fi.fennovo.goteam.client.location.ILocationManager;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.backend.messaging.Message;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.models.runtime.view.MapViewModel;
import fi.fennovo.goteam.client.models.runtime.view.ViewModel;
import fi.fennovo.goteam.client.persistence.FileHandle;
import fi.fennovo.goteam.client.persistence.IBinaryDataProvider;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.ViewManager;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.themes.IThemeManager;
import fi.fennovo.goteam.client.utilities.Blinker;
import fi.fennovo.goteam.client.videos.IVideoManager;
import fi.fennovo.goteam.client.views.GraphicButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Deals with views for an {@link fi.fennovo.goteam.client.models.backend.activity.Activity}.  Contains an
 * {@link fi.fennovo.goteam.client.fragments.activity.overlay.ActivityMenuFragment} overlay.
 */
public abstract class ActivityContainerFragment extends BaseFragment implements ActivityInteraction {
    /**
     * Bundle key for the JSON form of the ActionTrack descriptor. onSaveInstanceState writes it
     * and loadActionTrack reads it back.
     */
    private static final String BUNDLE_ACTIVITY_DESCRIPTOR = "acf-descriptor";
    /**
     * Bundle key for mTaskElementId. It is written only while a capture request is pending.
     */
    private static final String BUNDLE_IMAGE_ID = "acf-imageid";
    /**
     * Bundle key for mImagePickerUri, so the camera output location survives re-creation while the
     * camera app is in front.
     */
    private static final String BUNDLE_IMAGE_URI = "acf-imageUri";
    /**
     * Request code passed to startActivityForResult for image capture and matched in
     * onActivityResult. It must differ from CAPTURE_VIDEO_CODE so the two results can be told
     * apart.
     */
    private static final int CAPTURE_IMAGE_CODE = 48879;
    private static final int CAPTURE_VIDEO_CODE = 64206;
    /**
     * Event produced while the fragment was not resumed. onResume posts it as sticky and then
     * clears it. There is one slot, so a second deferred event replaces the first.
     */
    private Object mPostMessage = null;
    /**
     * Set either by loadActionTrack from restored state or through setActionTrack. onResume
     * dereferences it, so it must be set before the fragment first resumes.
     */
    private ActionTrack mActionTrack = null;
    private ActivityData mActivityData = null;
    private Activity mActivity = null;
    private IBinaryDataProvider mDataProvider = null;
    private IKeyManager mKeyManager = null;
    private ILocationManager mLocationManager = null;
    private IThemeManager mThemeManager = null;
    private IVideoManager mVideoManager = null;
    private GraphicButton mLargeChatButton;
    private GraphicButton mMenuExtenderButton;
    /**
     * Starts as a CHAT-page menu so the Blinker built in onCreate has a menu to work with.
     * showOverlayMenu replaces it with each newly added menu.
     */
    private ActivityMenuFragment mActivityMenuFragment = ActivityMenuFragment.withPage(ActivityMenuFragment.Page.CHAT);
    /**
     * Bound to the main looper in onCreate. It runs dialog timeouts and is exposed through
     * getHandler.
     */
    protected Handler mHandler;
    /**
     * Dialogs shown with isPersistent false. Each is removed by its own close callback or drained
     * by closeAllNonPersistentDialogs.
     */
    private List<BaseDialog> mOpenNonPersistentDialogs = new ArrayList<BaseDialog>();
    private ITheme mTheme;
    private SweetAlertDialog mProgressDialog = null;
    private Blinker mBlinker;
    /**
     * File Uri handed to the camera as EXTRA_OUTPUT in showImagePicker. onActivityResult uses it
     * when the result intent carries no data Uri, and clears it after every capture result.
     */
    private Uri mImagePickerUri = null;
    private Long mTaskElementId = null; //task element id related to current image/video capture request
    /**
     * Incremented in showDialog and decremented in each dialog's close callback, so persistent and
     * non-persistent dialogs are counted alike.
     */
    private int mNumOpenDialogs = 0;
    /**
     * Optional hook, invoked after the dialog bookkeeping in every close callback.
     */
    private CallbackBlock<BaseDialog> mDialogClosedCallback;

    /**
     * Sets the currently loaded {@link fi.fennovo.goteam.client.models.runtime.ActivityData}
     */
    public void setActivityData(ActivityData activityData) {
        mActivityData = activityData;
    }

    /**
     * @return the currently loaded {@link fi.fennovo.goteam.client.models.runtime.ActivityData}
     */
    @Override
    public ActivityData getActivityData() {
        return mActivityData;
    }

    /**
     * @param activity The current {@link fi.fennovo.goteam.client.models.backend.activity.Activity}
     */
    public void setActivity_(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * @return the currently loaded {@link fi.fennovo.goteam.client.models.backend.activity.Activity}
     */
    @Override
    public Activity getActivity_() {
        return mActivity;
    }

    /**
     * @param mDataProvider Injected {@link fi.fennovo.goteam.client.persistence.IBinaryDataProvider}
     */
    public void setDataProvider(IBinaryDataProvider mDataProvider) {
        this.mDataProvider = mDataProvider;
    }

    /**
     * @return Injected {@link fi.fennovo.goteam.client.persistence.IBinaryDataProvider}
     */
    @Override
    public IBinaryDataProvider getDataProvider() {
        return mDataProvider;
    }

    /**
     * @param keyManager Injected {@link fi.fennovo.goteam.client.keys.IKeyManager}
     */
    public void setKeyManager(IKeyManager keyManager) {
        this.mKeyManager = keyManager;
    }

    /**
     * @return injected {@link fi.fennovo.goteam.client.keys.IKeyManager}
     */
    @Override
    public IKeyManager getKeyManager() {
        return mKeyManager;
    }

    /**
     * @param mThemeManager injected manager
     */
    public void setThemeManager(IThemeManager mThemeManager) {
        this.mThemeManager = mThemeManager;
    }

    /**
     * @return injected theme manager
     */
    @Override
    public IThemeManager getThemeManager() {
        return mThemeManager;
    }

    /**
     * @param videoManager injected video manager
     */
    public void setVideoManager(IVideoManager videoManager) {
        this.mVideoManager = videoManager;
    }

    /**
     * @return injected video manager
     */
    @Override
    public IVideoManager getVideoManager() {
        return mVideoManager;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public Blinker getBlinker() {
        return mBlinker;
    }

    /**
     * @param mLocationManager injected manager
     */
    public void setLocationManager(ILocationManager mLocationManager) {
        this.mLocationManager = mLocationManager;
    }

    /**
     * @return injected location manager
     */
    @Override
    public ILocationManager getLocationManager() {
        return mLocationManager;
    }

    /**
     * @param theme the currently active theme for an activity
     */
    public void setTheme(ITheme theme) {
        this.mTheme = theme;
        // Re-applies the background for the new theme. setupBackground returns without effect
        // while the view, theme or theme manager is missing.
        setupBackground();
    }

    /**
     * @return the currently active theme for an activity
     */
    @Override
    public ITheme getTheme() {
        return mTheme;
    }

    /**
     * @return the number of currently open dialogs
     */
    public int getNumOpenDialogs() {
        return mNumOpenDialogs;
    }

    /**
     * @param mDialogClosedCallback the callback to call when a dialog closes
     */
    public void setDialogClosedCallback(CallbackBlock<BaseDialog> mDialogClosedCallback) {
        this.mDialogClosedCallback = mDialogClosedCallback;
    }

    /**
     * Distance in pixels from the bottom of the top border to the bottom of the compass, measured
     * on views that are already laid out. For example, a compass bottom of 300 and a border bottom
     * of 120 give 180. This needs getView() to be non-null.
     */
    public int getTopPadding() {
        return getView().findViewById(R.id.activity_map_compass).getBottom() -
                getView().findViewById(R.id.activity_top_border).getBottom();
    }

    public void setActionTrack(ActionTrack actionTrack) {
        mActionTrack = actionTrack;
    }

    /**
     * @return reference to the large chat button
     */
    public GraphicButton getLargeChatButton() {
        return mLargeChatButton;
    }

    public GraphicButton getMenuExtenderButton() {
        return mMenuExtenderButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d("GoTeam", "ActivityContainerFragment.onCreate");
        super.onCreate(savedInstanceState);
        // Uses the main looper so runnables posted through mHandler, such as dialog timeouts, run
        // on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mBlinker = new Blinker(this, mActivityMenuFragment);

        // Restores what onSaveInstanceState wrote. Each key is present only if its value was
        // non-null at save time, hence the separate containsKey checks.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_ACTIVITY_DESCRIPTOR)) {
                loadActionTrack(savedInstanceState);
            }
            if (savedInstanceState.containsKey(BUNDLE_IMAGE_ID)) {
                mTaskElementId = savedInstanceState.getLong(BUNDLE_IMAGE_ID);
            }
            if (savedInstanceState.containsKey(BUNDLE_IMAGE_URI)) {
                mImagePickerUri = (Uri) savedInstanceState.getParcelable(BUNDLE_IMAGE_URI);
            }
        }
    }

    /**
     * Rebuilds the ActionTrack from the saved descriptor JSON, using services from getServices and
     * the host activity, and then loads the activity into it. A null string or a null descriptor
     * leaves mActionTrack as it was.
     */
    private void loadActionTrack(Bundle savedInstanceState) {
        String activityJSON = savedInstanceState.getString(BUNDLE_ACTIVITY_DESCRIPTOR);
        if (activityJSON != null) {
            ActivityDescriptor descriptor = Helpers.toObject(activityJSON,
                    ActivityDescriptor.class);
            if (descriptor != null) {
                Log.d("GoTeam", "Loading activity " + descriptor.getActivity().getId());
                setActionTrack(new ActionTrack(
                        getServices().getLocationManager(), getServices().getKeyBackend(),
                        getServices().getKeyManager(), getServices().getFileManager(),
                        getServices().getThemeManager(), getServices().getVideoManager(),
                        getServices().getMasterManager(), getServices().getChatBackend(),
                        getHostActivity()));
                mActionTrack.loadActivity(descriptor);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View activityView = inflater.inflate(R.layout.fragment_activity, container,
                false);
        assert activityView != null;

        setupBackground();
        setupLargeChatButton(activityView);
        mMenuExtenderButton = (GraphicButton) activityView.findViewById(R.id.activity_extender);
        mMenuExtenderButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Open an overlay menu that has access to chat as well as activity information
             */
            @Override
            public void onClick(View v) {
                // The guard stops repeated taps from stacking another menu fragment on top of one
                // already shown.
                if (!isOverlayMenuDisplayed()) {
                    showOverlayMenu();
                }
            }
        });
        return activityView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers with EventBus so the onEvent handlers fire only while the fragment is resumed.
        // This pairs with the unregister call in onPause.
        Helpers.registerEvents(ActivityContainerFragment.this, true);

        // The track is started only on the first resume. Later resumes skip this because isStarted
        // is already true.
        if (!mActionTrack.isStarted()) {
            mActionTrack.startActivityInView(this);
        }

        // onPause stops every blinker, so the controller chat blinker is restarted here if a
        // controller message arrived after the latest read time.
        if (isThereNewControllerChatMessages()) {
            mBlinker.startControllerChatBlinker();
        }

        //Send message that was posted while paused (closing app while image chooser was open)
        if (mPostMessage != null) {
            // Posted as sticky so a subscriber that registers after this call still receives the
            // image or video event.
            EventBus.getDefault().postSticky(mPostMessage);
            mPostMessage = null;
        }
    }

    @Override
    public void onPause() {
        // Unregisters first so no chat event can restart a blinker after it is stopped below. The
        // track is then saved on every pause.
        Helpers.registerEvents(ActivityContainerFragment.this, false);
        mBlinker.stopControllerChatBlinker();
        mBlinker.stopOtherChatsBlinker();
        mBlinker.stopChatButtonBlinker();
        if (mActionTrack != null) {
            mActionTrack.save();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the track and drops it and the data provider together. A null track skips the
        // whole block.
        if (mActionTrack != null) {
            mActionTrack.stop();
            mActionTrack = null;
            mDataProvider = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the track's descriptor as JSON so loadActionTrack can rebuild the track after the
        // fragment is re-created.
        if (mActionTrack != null) {
            outState.putString(BUNDLE_ACTIVITY_DESCRIPTOR,
                    Helpers.toJSON(mActionTrack.getDescriptor()));
        }
        if (mTaskElementId != null) {
            outState.putLong(BUNDLE_IMAGE_ID, mTaskElementId);
        }
        if (mImagePickerUri != null) {
            outState.putParcelable(BUNDLE_IMAGE_URI, mImagePickerUri);
        }
    }

    /**
     * Use {@link de.greenrobot.event.EventBus} msg: {@link ImagePickedEvent} or {@link VideoRecordedEvent}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("GoTeam", "ActivityContainerFragment.onActivityResult");
        // For image capture, the Uri comes from the result intent when it has one, and otherwise
        // from the EXTRA_OUTPUT Uri prepared in showImagePicker. A missing task element id is only
        // logged, and the event is still posted with a null id.
        if (requestCode == CAPTURE_IMAGE_CODE) {
            if (mTaskElementId == null) {
                Log.e("GoTeam", "Task element id missing for photo!");
            }
            if (resultCode == android.app.Activity.RESULT_OK) {
                Uri uri;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                } else {
                    uri = mImagePickerUri;
                }
                // When neither source gives a Uri, the code shows a toast, clears the pending
                // state and returns, so no event is posted.
                if (uri == null) {
                    Toast.makeText(getActivity(), "Error happened while picking an image",
                            Toast.LENGTH_LONG).show();
                    mImagePickerUri = null;
                    mTaskElementId = null;
                    return;
                }
                FileHandle file = new FileHandle(uri);
                // A Uri whose file is gone raises a RuntimeException instead of posting an event.
                if (!file.exists()) {
                    throw new RuntimeException("File does not exist anymore!? " + uri);
                }
                // The new file is registered with the media scanner first, and then
                // ImagePickedEvent is posted or deferred through postStickyEvent.
                notifyMediaScanner(file.getFile().getAbsolutePath());
                postStickyEvent(new ImagePickedEvent(file, mTaskElementId));
            } else if (resultCode == android.app.Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "Image picking canceled",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Image picking failed",
                        Toast.LENGTH_SHORT).show();
            }
            // Both pending fields are cleared after every image result, whether it succeeded, was
            // cancelled or failed.
            mImagePickerUri = null;
            mTaskElementId = null;
        } else if (requestCode == CAPTURE_VIDEO_CODE) {
            // For video, the recorded content at the result Uri is copied into a new timestamped
            // file in the public pictures subfolder, scanned, and announced as VideoRecordedEvent
            // with its absolute path. An IOException is only printed, so no event or toast
            // follows.
            if (resultCode == android.app.Activity.RESULT_OK) {
                if (mTaskElementId == null) {
                    Log.e("GoTeam", "Task element id missing for video!");
                }
                try {
                    File videoFile = getOutputMediaFile(CaptureType.VIDEO);
                    Uri videoUri = data.getData();
                    AssetFileDescriptor videoAsset = getActivity()
                            .getContentResolver().openAssetFileDescriptor(
                                    videoUri, "r");
                    FileInputStream fis = videoAsset
                            .createInputStream();
                    FileOutputStream fos = new FileOutputStream(videoFile);
                    Helpers.copyFile(fis, fos);
                    notifyMediaScanner(videoFile.getAbsolutePath());
                    postStickyEvent(new VideoRecordedEvent(
                            videoFile.getAbsolutePath(),
                            mTaskElementId));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == android.app.Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "Video recording canceled",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Video recording failed",
                        Toast.LENGTH_SHORT).show();
            }
            // The pending state is cleared after every video result, the same as for images.
            mImagePickerUri = null;
            mTaskElementId = null;
        }
    }

    /**
     * The EventBus handlers below start a blinker when new messages arrive and stop it when
     * messages are read. The clan and activity chats share one "other chats" blinker.
     */
    @SuppressWarnings("unused")
    public void onEvent(NewControllerChatMessagesEvent event) {
        mBlinker.startControllerChatBlinker();
    }

    @SuppressWarnings("unused")
    public void onEvent(NewClanChatMessagesEvent event) {
        mBlinker.startOtherChatBlinker();
    }

    @SuppressWarnings("unused")
    public void onEvent(NewActivityChatMessagesEvent event) {
        mBlinker.startOtherChatBlinker();
    }

    @SuppressWarnings("unused")
    public void onEvent(ControllerChatMessageReadEvent event) {
        mBlinker.stopControllerChatBlinker();
    }

    @SuppressWarnings("unused")
    public void onEvent(OtherChatMessageReadEvent event) {
        mBlinker.stopOtherChatsBlinker();
    }

    /**
     * Update texts, e.g. after switching languages
     */
    @Override
    protected void updateTexts(final View view) {
        // Recolors this fragment's bars, then forwards the update to the ActivityViewFragment in
        // activity_container. The map container is not updated here.
        updateColors(view);

        // instanceof is also false when the container is empty, so a null fragment is skipped.
        Fragment frag = getChildFragmentManager().findFragmentById(
                R.id.activity_container);
        if (frag instanceof ActivityViewFragment) {
            ActivityViewFragment activityView = (ActivityViewFragment) frag;
            activityView.updateTexts(activityView.getView());
        }
    }

    private void setupLargeChatButton(View view) {
        mLargeChatButton = (GraphicButton) view.findViewById(R.id.activity_large_chat_button);
        // The button starts hidden. getLargeChatButton exposes it so other code can show it.
        mLargeChatButton.setVisibility(View.GONE);
        mLargeChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects the controller chat in the shared chat data before opening the overlay
                // menu on its CHAT page.
                mActivityData.getChatData().setChatType(Message.ChatType.CONTROLLER);
                showOverlayMenu(ActivityMenuFragment.Page.CHAT);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void updateColors(final View view) {
        // Sets colors
        int color = getResources()
                .getColor(R.color.activity_bar_bg_color);

        ImageView border = (ImageView) view
                .findViewById(R.id.activity_top_border);
        border.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        ImageView headingText = (ImageView) view
                .findViewById(R.id.activity_heading_text);
        headingText.getBackground().setColorFilter(
                color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The no-argument form opens the INFO page, stops the other-chats blinker and switches the
     * extender button to its open drawable.
     */
    protected void showOverlayMenu() {
        showOverlayMenu(ActivityMenuFragment.Page.INFO);
        mBlinker.stopOtherChatsBlinker();
        mMenuExtenderButton.setDrawable(R.drawable.open_menu_button);
    }

    /**
     * Shows the overlay menu (Chat, Feed, ...)
     *
     * @param page The page to show when first opening
     */
    protected ActivityMenuFragment showOverlayMenu(ActivityMenuFragment.Page page) {
        // When no menu occupies activity_over_menu, a new one is added on the back stack so Back
        // or closeOverlayMenu can pop it. Otherwise the existing menu is switched to the page,
        // unless the page is null.
        ActivityMenuFragment menu;
        if (!isOverlayMenuDisplayed()) {
            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction();
            menu = ActivityMenuFragment.withPage(page);
            // Keeps the field pointing at the newest menu so closeOverlayMenu can reach its chat
            // button.
            mActivityMenuFragment = menu;
            menu.setHostFragment(this);
            transaction.add(R.id.activity_over_menu, menu);
            transaction.addToBackStack(null);
            // commit only schedules the transaction, so isOverlayMenuDisplayed can still report
            // false until the transaction executes on the main thread.
            transaction.commit();
        } else {
            menu = (ActivityMenuFragment) getChildFragmentManager()
                    .findFragmentById(R.id.activity_over_menu);
            if (page != null) {
                menu.showPage(page);
            }
        }
        return menu;
    }

    /**
     * Closes the overlay menu and disables its chat button
     */
    public void closeOverlayMenu() {
        // popBackStack is also asynchronous. It pops the most recent back-stack entry, which is
        // the menu only if the menu was the last entry added.
        getChildFragmentManager().popBackStack();
        mActivityMenuFragment.getChatButton().setEnabled(false);
    }

    public boolean isOverlayMenuDisplayed() {
        return getChildFragmentManager().findFragmentById(
                R.id.activity_over_menu) != null;
    }

    /**
     * Exit confirm or cancel callback event
     */
    @SuppressWarnings("unused")
    public void onEvent(AboutExitResultEvent event) {
        // A true result means exit was confirmed, and ExitConfirmationEvent is posted unless the
        // task view is current. A false result pops the top child entry.
        if (event.getObject()) {
            if (!isCurrentView(ViewManager.ViewId.TASK_VIEW)) {
                EventBus.getDefault().post(new ExitConfirmationEvent());
            }
        } else {
            popView();
        }
    }

    /**
     * QR Code found event, we dispose the scanner fragment
     */
    @SuppressWarnings("unused")
    public void onEvent(QRCodeScannedEvent event) {
        // Removes the scanner fragment, if one is in its container, once a code has been read.
        QRCodeScannerFragment scannerFragment = getQrCodeScannerView();
        if (scannerFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager()
                    .beginTransaction();
            transaction.remove(scannerFragment);
            transaction.commit();
        }
    }

    /**
     * Propagates the back event to inner fragments first
     */
    @Override
    public boolean onBackEvent() {
        // if inner fragments back stack have elements we try to pop it
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // Always returns true, so the host never handles Back itself. Child entries are popped
            // first, and only with an empty stack does the EXIT page of the overlay menu open.
            getChildFragmentManager().popBackStack();
        } else {
            // if we dont have elements to pop, its time to ask the user for
            // exit confirmation
            showOverlayMenu(ActivityMenuFragment.Page.EXIT);
        }
        return true;
    }

    /**
     * Shows an activity view
     *
     * @param viewId the view id to show
     * @param model  the view model
     */
    @Override
    public void showView(final ViewManager.ViewId viewId, final ViewModel model) {
        // special case for MapViews
        if (viewId == ViewManager.ViewId.MAP_VIEW) {
            // Map views have their own container, so an existing MapViewFragment is reused and
            // only given the new model.
            showMapView(model);
        } else {
            showNonMapView(viewId, model);
        }
    }

    private void showMapView(ViewModel model) {
        MapViewFragment mapView = getMapView();
        // isCreated is true only when no map fragment exists yet. Only then is it placed into the
        // container with replace.
        boolean isCreated = mapView == null;
        if (isCreated) {
            mapView = (MapViewFragment) createActivityView(ViewManager.ViewId.MAP_VIEW);
        }
        mapView.setModel((MapViewModel) model);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (isCreated) {
            ft.replace(R.id.activity_map_container, mapView);
        }
        // Showing the map and hiding the regular view happen in one transaction.
        // commitAllowingStateLoss lets this run after the state was saved, at the cost that the
        // change may not be restored.
        if (mapView.isHidden()) {
            ft.show(mapView);
        }
        if (getActivityView() != null && !getActivityView().isHidden()) {
            ft.hide(getActivityView());
        }
        ft.commitAllowingStateLoss();
    }

    private void showNonMapView(ViewManager.ViewId viewId, ViewModel model) {
        ActivityViewFragment activityView = getActivityView();
        // A new fragment is created when none exists, when the current one has a different view
        // id, or when it reports needsRecreateToUpdate. Otherwise the model is set on the existing
        // fragment.
        boolean isCreated = activityView == null || activityView.getViewId() != viewId || activityView.needsRecreateToUpdate();
        if (isCreated) {
            activityView = createActivityView(viewId);
        }
        activityView.setModel(model);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (isCreated) {
            ft.replace(R.id.activity_container, activityView);
        }
        if (activityView.isHidden()) {
            ft.show(activityView);
        }
        if (getMapView() != null && !getMapView().isHidden()) {
            ft.hide(getMapView());
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Shows an activity view
     *
     * @param viewId the view id to show
     */
    @Override
    public void showView(final ViewManager.ViewId viewId) {
        showView(viewId, null);
    }

    /**
     * Maps each ViewId to a fresh fragment of its class. An id not listed throws a
     * RuntimeException.
     */
    private static ActivityViewFragment createActivityView(ViewManager.ViewId viewId) {
        ActivityViewFragment result;
        switch (viewId) {
            case CONNECTION_SELECTION_VIEW:
                result = new ConnectionSelectionFragment();
                break;
            case GUIDE_HINT_VIEW:
                result = new GuideHintViewFragment();
                break;
            case GUIDE_VIEW:
                result = new GuideViewFragment();
                break;
            case MAP_VIEW:
                result = new MapViewFragment();
                break;
            case ON_DEMAND_TASKS_LEFT_VIEW:
                result = new OnDemandTasksLeftFragment();
                break;
            case TASK_FEEDBACK_VIEW:
                result = new TaskFeedbackFragment();
                break;
            case TASK_QUEUE_VIEW:
                result = new TaskQueueFragment();
                break;
            case TASK_SUPERVISOR_PASSWORD_VIEW:
                result = new TaskSupervisorPasswordFragment();
                break;
            case TASK_VIEW:
                result = new TaskViewFragment();
                break;
            case WAITING_FOR_LAUNCH_VIEW:
                result = new WaitingForLaunchFragment();
                break;
            default:
                throw new RuntimeException("Unknown view " + viewId);
        }
        return result;
    }

    @Override
    public boolean isCurrentView(ViewManager.ViewId viewId) {
        // The view counts as current only if the fragment found by currentActivityView has that
        // id. A null fragment gives false.
        ActivityViewFragment activityView = currentActivityView();
        return activityView != null && activityView.getViewId() == viewId;
    }

    /**
     * @return the currently active activity view, either a regular {@link fi.fennovo.goteam.client.fragments.activity.ActivityViewFragment}
     * or a {@link fi.fennovo.goteam.client.fragments.activity.map.MapViewFragment}
     */
    private ActivityViewFragment currentActivityView() {
        ActivityViewFragment found = null;
        // A visible map fragment wins. isVisible needs it to be added, not hidden and with its
        // view shown, and otherwise the regular container's fragment is used.
        if (getMapView() != null && getMapView().isVisible()) {
            found = getMapView();
        } else {
            found = getActivityView();
        }
        return found;
    }

    private QRCodeScannerFragment getQrCodeScannerView() {
        return (QRCodeScannerFragment) getChildFragmentManager().findFragmentById(R.id.activity_qr_scanner_container);
    }

    private MapViewFragment getMapView() {
        return (MapViewFragment) getChildFragmentManager().findFragmentById(R.id.activity_map_container);
    }

    private ActivityViewFragment getActivityView() {
        return (ActivityViewFragment) getChildFragmentManager().findFragmentById(R.id.activity_container);
    }

    /**
     * Pops the back stack of the child fragment manager
     */
    @Override
    public void popView() {
        // Pops only when entries exist, so calling this on an empty stack does nothing.
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    /**
     * Hide the loading dialog
     */
    @Override
    public void hideLoadingDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Shows the loading dialog
     */
    @Override
    public void showLoadingDialog() {
        hideLoadingDialog();
        showLoadingDialog(R.string.general_loading);
    }

    /**
     * Shows the loading dialog
     */
    @Override
    public void showLoadingDialog(int resourceId) {
        // Only one progress dialog exists at a time, because any previous one is dismissed first.
        // The dialog cannot be cancelled, and its bar color comes from the theme's main color
        // through parseColor, so a theme must be set.
        hideLoadingDialog();
        mProgressDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        mProgressDialog.getProgressHelper().setBarColor(parseColor(getTheme().getMainColor()));
        mProgressDialog.setTitleText(getString(resourceId));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Shows a dialog
     *
     * @param dialog        The {@link fi.fennovo.goteam.client.dialogs.BaseDialog} to show
     * @param isPersistent  Whether the dialog stays open when non-persistent dialogs are closed
     * @param timeoutMillis After how many millisecond to close the dialog
     */
    @Override
    public void showDialog(final BaseDialog dialog, final boolean isPersistent, long timeoutMillis) {
        // The close callback reverses the bookkeeping below: it removes a non-persistent dialog
        // from the list, decrements the count and then calls mDialogClosedCallback if one is set.
        dialog.addCloseCallback(new CallbackBlock<BaseDialog>() {
            @Override
            public void call(BaseDialog object) {
                if (!isPersistent) {
                    mOpenNonPersistentDialogs.remove(dialog);
                }
                mNumOpenDialogs--;
                if (mDialogClosedCallback != null) {
                    mDialogClosedCallback.call(object);
                }
            }
        });

        //Remembers dialogs for cleanup in closeAllNonPersistentDialogs()
        if (!isPersistent) {
            mOpenNonPersistentDialogs.add(dialog);
        }

        mNumOpenDialogs++;
        // The dialog is made non-cancelable and handed to the host activity's pushDialog for
        // display.
        dialog.setCancelable(false);
        getHostActivity().pushDialog(dialog);

        //Set a timeout
        if (timeoutMillis > 0) {
            // The timeout runs on the main handler and dismisses only a dialog that is still
            // resumed, so a dialog closed earlier is skipped. For example, 3000 closes it after
            // three seconds. A value of zero or less sets no timeout.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (dialog.isResumed()) {
                        dialog.dismiss();
                    }
                }
            }, timeoutMillis);
        }
    }

    /**
     * Show the default {@link fi.fennovo.goteam.client.dialogs.BaseDialog}
     */
    @Override
    public void showDialog(BaseDialog dialog, boolean isPersistent) {
        // Delegates with no timeout.
        showDialog(dialog, isPersistent, 0);
    }

    /**
     * Shows a dialog for a definite duration
     */
    @Override
    public void showDialog(BaseDialog dialog, long timeoutMillis) {
        // The timed variant is always non-persistent.
        showDialog(dialog, false, timeoutMillis);
    }

    /**
     * Show the default {@link fi.fennovo.goteam.client.dialogs.BaseDialog}
     */
    @Override
    public void showDialog(BaseDialog dialog) {
        // Default is non-persistent with no timeout.
        showDialog(dialog, false, 0);
    }

    /**
     * Dismiss all non-persistent dialogs that are still open
     */
    @Override
    public void closeAllNonPersistentDialogs() {
        // Each pass takes the first dialog and dismisses it if it is resumed. The explicit remove
        // lets the loop advance whether or not the dialog's own close callback has already removed
        // it.
        while (!mOpenNonPersistentDialogs.isEmpty()) {
            BaseDialog dialog = mOpenNonPersistentDialogs.get(0);
            if (dialog.isResumed()) {
                dialog.dismiss();
            }
            mOpenNonPersistentDialogs.remove(dialog);
        }
        mOpenNonPersistentDialogs.clear();
    }

    /**
     * Opens the camera to capture an image for the given task element
     *
     * @param taskElementId The id of the task element requesting the image
     */
    @Override
    public void showImagePicker(long taskElementId) {
        // Reserves a timestamped file Uri for the photo. A null Uri means the directory could not
        // be created, so a toast is shown and the camera is not started.
        mImagePickerUri = getOutputMediaUri(CaptureType.IMAGE);
        if (mImagePickerUri == null) {
            Toast.makeText(getActivity(), "could not find media directory", Toast.LENGTH_LONG)
                    .show();
        } else {
            mTaskElementId = taskElementId;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to this Uri, and onActivityResult falls back to
            // mImagePickerUri when the result has no data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImagePickerUri); // set the image file name
            this.startActivityForResult(intent, CAPTURE_IMAGE_CODE);
        }
    }

    @Override
    public void showQRCodeScanner() {
        FragmentTransaction transaction = getChildFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.activity_qr_scanner_container, new QRCodeScannerFragment());
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Use an intent selector to share our image on any SNS, E-Mail, Etc.
     *
     * @param image The image to share on the web
     */
    @Override
    public void showSocialMediaShareScreen(Bitmap image) {
        // Writes the bitmap as a JPEG at quality 100 to the fixed name IMG_SHARE.jpg in the
        // pictures subfolder, replacing the last shared image. It then opens a chooser for
        // ACTION_SEND with that file's Uri.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "GoTeam");
        // The isDirectory recheck covers a directory that appeared between exists and a failed
        // mkdirs. Sharing is abandoned only when the directory is truly absent.
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            //Error
            Log.e("GoTeam", "Failed to create directory " + dir.toString());
            return;
        }
        File file = new File(dir, "IMG_SHARE" + ".jpg");
        FileHandle fh = new FileHandle(Uri.fromFile(file));
        OutputStream os = fh.outputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, os);
        fh.close();

        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Tell media scanner service where to find our new files
     *
     * @param path The absolute value of the file path
     */
    private void notifyMediaScanner(String path) {
        // Scans a single path with no MIME types and no completion callback, so the call returns
        // without waiting.
        MediaScannerConnection.scanFile(getActivity(), new String[]{path},
                null, null);
    }

    /**
     * @param taskElementId The id of the task element invoking the video recorder
     */
    @Override
    public void showVideoRecorder(long taskElementId) {
        // No EXTRA_OUTPUT is given, so the recorder chooses where to store the video.
        // onActivityResult copies it from the returned Uri.
        mTaskElementId = taskElementId;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        this.startActivityForResult(intent, CAPTURE_VIDEO_CODE);
    }

    /**
     * Posts an Event to the {@link de.greenrobot.event.EventBus}. If our activity is paused this
     * will be typically be resent by {@link #onResume()}. This is done to still process the event
     * (i.e. a picked image) even though we went into Pause
     *
     * @param object The object to post as sticky
     */
    private void postStickyEvent(Object object) {
        // A resumed fragment posts right away. Otherwise the object waits in mPostMessage until
        // onResume.
        if (isResumed()) {
            EventBus.getDefault().postSticky(object);
        } else {
            mPostMessage = object;
        }
    }

    /**
     * Create a file Uri for saving an image or video
     */
    private Uri getOutputMediaUri(CaptureType type) {
        // Returns null whenever getOutputMediaFile cannot create the directory.
        File mediaFile = getOutputMediaFile(type);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /**
     * Create a File for saving an image or video
     */
    @SuppressLint({"SimpleDateFormat"})
    private File getOutputMediaFile(CaptureType type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "GoTeam");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs() && !mediaStorageDir.isDirectory()) {
            //Error
            Log.e("GoTeam", "Failed to create directory " + mediaStorageDir.toString());
            // Callers treat null as a missing media directory.
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        File mediaFile;
        // The type picks the prefix and extension: VID_ with .mp4 for video and IMG_ with .jpg
        // otherwise. The name has one-second resolution, so two requests of the same type within
        // one second get the same file name.
        if (type.equals(CaptureType.VIDEO)) {
            mediaFile = new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
        } else {
            mediaFile = new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
        }
        return mediaFile;
    }

    /**
     * Sets the current theme's background image
     */
    private void setupBackground() {
        // Returns silently until the theme, the view and the theme manager are all available.
        // setTheme calls it again once a theme arrives.
        if (getTheme() == null || getView() == null || getThemeManager() == null) {
            return;
        }

        ImageView background = (ImageView) getView().findViewById(
                R.id.activity_background);

        // The theme manager resolves the theme's background URL to a bitmap, which replaces the
        // background image.
        Bitmap backgroundImage = getThemeManager().imageForUrl(
                getTheme().getBackgroundImageUrl());
        background.setImageBitmap(backgroundImage);
    }

    private boolean isThereNewControllerChatMessages() {
        // True when the controller thread is non-empty and its last message was created after the
        // latest controller read timestamp. For example, a read time of 100 and a last message at
        // 150 give true. An empty thread gives false before get is reached.
        return mActivityData.getChatData().getControllerChatMessageThread().getMessages().size() > 0 &&
                mActivityData.getChatData().getLatestControllerChatReadTimestamp() <
                        mActivityData.getChatData().getControllerChatMessageThread().getMessages().get(
                                mActivityData.getChatData().getControllerChatMessageThread().getMessages().size() - 1).getCreateTime();
    }

    /**
     * Selects the file name prefix and extension in getOutputMediaFile.
     */
    enum CaptureType {IMAGE, VIDEO}
}
