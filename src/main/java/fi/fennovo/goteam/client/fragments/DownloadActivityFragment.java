/*
 * Downloads the activity given by its descriptor, showing total and per-step progress, then offers
 * to start it now or later. The download starts on the first onResume, when no ActionTrack exists
 * yet. Its result is kept in the mDownloadReady and mPendingError flags, so a result that arrives
 * while the fragment is not resumed, or has no view, is shown on the next resume. onDestroy
 * cancels the download and drops the track. setActivityDescriptor must be called before the view
 * is created, and only the descriptor is saved, so a recreated fragment starts the download over.
 */
package fi.fennovo.goteam.client.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.NoConnectionDialog;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.client.models.backend.activity.Activity;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.themes.ThemeMix;
import fi.fennovo.goteam.client.utilities.ExclusiveClickFilter;

public class DownloadActivityFragment extends ActivityStartingFragment {
    private static final String ACTIVITY_DESCRIPTOR_KEY = "activityDescriptor";

    private ActivityDescriptor mActivityDescriptor;
    private ActionTrack mActionTrack;
    private ITheme mTheme;
    private ProgressBar mTotalProgressView;
    private ProgressBar mSubProgressView;
    private boolean mPendingError;
    private boolean mDownloadReady;
    private final ExclusiveClickFilter mButtonTouchListener = new ExclusiveClickFilter(2.0);

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_download_activity, container, false);

        assert root != null;

        if (savedInstanceState != null) {
            loadInstanceState(savedInstanceState);
        }

        // The theme is built before the buttons, background, header and progress bars, since all
        // of them read its colors or image.
        mTheme = createTheme();
        // Both bars are kept in fields because the progress callback and downloadReadyUI update
        // them later.
        mTotalProgressView = (ProgressBar) root.findViewById(R.id.download_progress_primary);
        mSubProgressView = (ProgressBar) root.findViewById(R.id.download_progress_secondary);
        setupButtons(root);
        setupBackground(root);
        setupHeaderView(root);
        setupProgressBars(root);

        return root;
    }

    private ITheme createTheme() {
        return ThemeMix.themeForActivity(mActivityDescriptor, getServices().getThemeManager(), getServices().getMasterManager());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending error comes first, then a finished download. A new download starts only when
        // no track exists, so resuming during a running download starts nothing new while progress
        // keeps arriving through the callback.
        if (mPendingError) {
            showErrorDialog();
        } else if (mDownloadReady) {
            downloadReadyUI();
        } else if (mActionTrack == null) { // Start download
            mActionTrack = new ActionTrack(getServices().getLocationManager(), getServices().getKeyBackend(), getServices().getKeyManager(), getServices().getFileManager(), getServices().getThemeManager(), getServices().getVideoManager(), getServices().getMasterManager(), getServices().getChatBackend(), getHostActivity());

            CallbackBlock.P2<Integer, Integer> progressCallback = new CallbackBlock.P2<Integer, Integer>() {
                @Override
                public void call(Integer totalProgress, Integer subProgress) {
                    // The values go straight to ProgressBar.setProgress, which clamps them to the
                    // bar's range; downloadReadyUI later fills both bars to 100.
                    mTotalProgressView.setProgress(totalProgress);
                    mSubProgressView.setProgress(subProgress);
                }
            };
            NetworkCallback<Activity> callback = new NetworkCallback<Activity>() {
                @Override
                public void call(Activity result) {
                    // Cancel cannot stop the de-duplication and map tiles; a fragment closed meanwhile has no view.
                    if (!hasError()) {
                        // The flag is set even when there is no view, so the next onResume calls
                        // downloadReadyUI.
                        mDownloadReady = true;
                        if (getView() != null) {
                            downloadReadyUI();
                        }
                    } else if (!isResumed()) {
                        // An error while not resumed is deferred to onResume instead of pushing a
                        // dialog now.
                        mPendingError = true;
                    } else {
                        showErrorDialog();
                    }
                }
            };

            mActionTrack.downloadActivity(mActivityDescriptor, progressCallback, callback);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops the download from calling back into a destroyed fragment, as far
        // as the track allows.
        if (mActionTrack != null) {
            mActionTrack.cancelDownload();
            mActionTrack = null;
        }
        super.onDestroy();
    }

    protected void updateTexts(View root) {
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the descriptor is stored; the track, progress and result flags are not.
        outState.putString(ACTIVITY_DESCRIPTOR_KEY, Helpers.toJSON(mActivityDescriptor));
    }

    private void loadInstanceState(Bundle savedInstanceState) {
        mActivityDescriptor = Helpers.toObject(savedInstanceState.getString(ACTIVITY_DESCRIPTOR_KEY), ActivityDescriptor.class);
    }

    public void setActivityDescriptor(ActivityDescriptor descriptor) {
        mActivityDescriptor = descriptor;
    }

    private void setupButtons(View root) {
        Button cancel = (Button) root.findViewById(R.id.download_cancel);
        cancel.setTextColor(parseColor(mTheme.getMainColor()));
        cancel.setOnTouchListener(mButtonTouchListener);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until a track exists. Otherwise it cancels the track and
                // returns to the DescriptionFragment that pushed this one.
                if (mActionTrack != null) {
                    mActionTrack.cancelDownload();
                    getHostActivity().popFragmentsUntil(DescriptionFragment.class);
                }
            }
        });
        Button later = (Button) root.findViewById(R.id.download_later);
        later.setTextColor(parseColor(mTheme.getMainColor()));
        later.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startLater();
            }
        });
        Button startNow = (Button) root.findViewById(R.id.download_start_now);
        startNow.setTextColor(parseColor(mTheme.getMainColor()));
        startNow.setOnTouchListener(mButtonTouchListener);
        startNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startNow();
            }
        });
    }

    private void setupBackground(View root) {
        ImageView background = (ImageView) root.findViewById(R.id.download_background);
        background.setImageBitmap(getServices().getThemeManager().imageForUrl(mTheme.getBackgroundImageUrl()));
    }

    private void setupHeaderView(View root) {
        ((TextView) root.findViewById(R.id.component_header_text)).setText(mActivityDescriptor.getName().toUpperCase());
        // The header close button is hidden, so the user leaves through cancel, later or start
        // now.
        root.findViewById(R.id.component_header_close_button).setVisibility(View.GONE);
        setBackgroundColorForView(root.findViewById(R.id.component_header), mTheme.getMainColor());
    }

    private void showErrorDialog() {
        getHostActivity().pushDialog(NoConnectionDialog.dialog(new CallbackBlock.P0() {
            @Override
            public void call() {
                // Dismissing the no-connection dialog also removes this fragment.
                getHostActivity().popFragment(DownloadActivityFragment.this);
            }
        }, mTheme.getMainColor())
        );
    }

    private void setupProgressBars(View root) {
        mTotalProgressView.setProgress(0);
        mSubProgressView.setProgress(0);
        setProgressBarColor((ProgressBar) root.findViewById(R.id.download_progress_primary));
        setProgressBarColor((ProgressBar) root.findViewById(R.id.download_progress_secondary));
    }

    public void downloadReadyUI() {
        mTotalProgressView.setProgress(100);
        mSubProgressView.setProgress(100);
        // This uses getView() without a null check, so it may only run while the view exists; the
        // result callback checks for that first.
        getView().findViewById(R.id.download_bottom_button_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.download_progress_text).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.download_cancel).setVisibility(View.GONE);
        ((TextView) getView().findViewById(R.id.download_progress_title)).setText(R.string.download_activity_complete);
    }

    private void startLater() {
        // Start later goes back to the main menu instead of starting the activity.
        getHostActivity().popFragmentsUntil(MainMenuFragment.class);
    }

    private void startNow() {
        // The finished ActionTrack is handed on to be started; this button is only shown by
        // downloadReadyUI.
        startDownloadedActivity(mActionTrack);
    }

    private void setProgressBarColor(ProgressBar bar) {
        // This assumes the bar's progress drawable is a LayerDrawable whose R.id.progress layer is
        // a ClipDrawable; any other drawable makes the casts fail.
        LayerDrawable layerDrawable = (LayerDrawable) bar.getProgressDrawable();
        final ClipDrawable shape = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.progress);
        // SRC_IN tints only the layer's drawn pixels with the theme's main color.
        shape.setColorFilter(Helpers.parseColor(mTheme.getMainColor()), PorterDuff.Mode.SRC_IN);
    }
}
