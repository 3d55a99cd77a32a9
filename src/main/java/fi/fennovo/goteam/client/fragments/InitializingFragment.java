/*
 * Runs the splash screen during app start-up. On each resume it starts the host activity's
 * initialization alongside a chain of splash steps: two logos fade in, Google Play Services is
 * checked and a caution dialog is shown. When both finish, it opens the main menu and removes the
 * splash. Each splash step stores its promise in a field, so a retry after a failed initialization
 * repeats only the activity's part, not the animation or the dialogs. An error anywhere in the run
 * ends in a non-cancellable retry dialog.
 */
package fi.fennovo.goteam.client.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pnikosis.materialishprogress.ProgressWheel;

import fi.fennovo.goteam.client.MainActivity;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.CautionDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.client.initialization.IInitializer;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.Promise;

import java.util.List;

/**
 * Splash screen shown while the app is being initialized.
 */
public class InitializingFragment extends BaseFragment {

    private ImageView mLogoImage = null;
    private ImageView mTazLogoImage = null;
    private Animation mLogoAnimation = null;
    private Animation mTazLogoAnimation = null;
    private ProgressWheel mLoadingProgress = null;
    /**
     * The three step fields hold the promise from the first call of animateSplash,
     * showCautionDialog and checkPlayServices and are never cleared, so later runs reuse them;
     * initializingPromise holds the whole current run.
     */
    private Promise animatePromise, cautionDialogPromise, playServicesPromise, initializingPromise;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_initializing, container, false);
        assert root != null;

        mLogoImage = (ImageView) root.findViewById(R.id.splash_logo_image);
        mTazLogoImage = (ImageView) root.findViewById(R.id.splash_taz_logo_image);
        mLogoAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mTazLogoAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        mLoadingProgress = (ProgressWheel) root.findViewById(R.id.splash_load_progress);

        // The wheel starts hidden and is shown only from the splash chain in initializeApp, once
        // the splash steps finish before the activity does.
        showProgress(false);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume; initializeApp itself declines to start while an earlier run is
        // still pending.
        initializeApp();
    }

    // default implementation does nothing
    @Override
    protected void updateTexts(View root) {
    }

    private void initializeApp() {
        // A new run starts only when none exists or the previous one has settled, so leaving and
        // returning mid-run does not launch a second initialization.
        if (initializingPromise == null || !initializingPromise.isPending()) {
            // Promise.all joins the activity's initialization with the splash chain, and its
            // callback gets their results as a list in that order, which is why index 0 is later
            // cast to IInitializer.Result.
            initializingPromise = Promise.all(((MainActivity) getActivity()).initializeApp(), animateSplash().then(new Promise.Callback() {
                    @Override
                    public Object run(Object data) {
                        return checkPlayServices();
                    }
                }).then(new Promise.Callback() {
                    @Override
                    public Object run(Object data) {
                        return showCautionDialog();
                    }
                }).then(new Promise.Callback() {
                    @Override
                    public Object run(Object data) {
                        // Reached once the splash steps are done; if the activity is still
                        // initializing, the wheel tells the user to keep waiting.
                        if (initializingPromise.isPending()) showProgress(true);
                        return null;
                    }
                })
            ).then(new Promise.Callback<List<Object>>() {
                @Override
                public Object run(List<Object> objects) {
                    // Hides the wheel in case the step above showed it.
                    showProgress(false);
                    IInitializer.Result result = (IInitializer.Result) objects.get(0);
                    // The main menu is pushed first and the splash removed afterwards: delay(1000)
                    // holds the chain before the same result is passed on to the removeSplash
                    // step.
                    getHostActivity().pushFragment(MainMenuFragment.class);
                    return Promise.delay(1000).thenReturn(result);
                }
            }).then(new Promise.Callback() {
                @Override
                public Object run(Object data) {
                    ((MainActivity) getActivity()).removeSplash();
                    return data;
                }
            }).error(new Promise.Callback() {
                @Override
                public Object run(Object data) {
                    // Covers errors from either branch of the run, including the activity's
                    // initialization.
                    showProgress(false);
                    // The dialog cannot be cancelled, so its button is the only way out, and
                    // pressing it restarts initializeApp, which reuses the stored splash promises.
                    getHostActivity().pushDialog(new SimpleDialog.Builder()
                            .cancellable(false)
                            .text(R.string.general_no_connection)
                            .okText(R.string.view_task_feedback_retry)
                            .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                                @Override
                                public void call(SimpleDialog simpleDialog, Boolean ok) {
                                    // Retries only while resumed; otherwise the next onResume
                                    // starts the run anyway.
                                    if (isResumed()) initializeApp();
                                }
                            })
                            .build()
                    );
                    return null;
                }
            });
        }
    }

    private Promise animateSplash() {
        // Repeat calls return the stored promise, so the logos animate only once per fragment
        // instance.
        if (animatePromise != null) return animatePromise;
        final Promise.Deferred deferred = Promise.defer();
        animatePromise = deferred.promise;

        // The second logo stays invisible until the first fade-in ends, and that listener then
        // shows it and starts its own fade-in. The promise resolves only when that second
        // animation ends.
        mTazLogoImage.setVisibility(View.INVISIBLE);
        mLogoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTazLogoImage.setVisibility(View.VISIBLE);
                mTazLogoImage.startAnimation(mTazLogoAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mTazLogoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                deferred.resolve(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mLogoImage.startAnimation(mLogoAnimation);
        return deferred.promise;
    }

    private Promise checkPlayServices() {
        // Cached like the other steps, so the availability check and its dialogs happen once per
        // fragment instance.
        if (playServicesPromise != null) return playServicesPromise;
        final Promise.Deferred deferred = Promise.defer();
        playServicesPromise = deferred.promise;

        // Check if Google Play Services are available.
        int googlePlayServiceCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        boolean playServicesUpToDate = googlePlayServiceCode == ConnectionResult.SUCCESS;

        // Only SUCCESS resolves this step. In the other branches the deferred stays pending, so
        // the chain stops here, and the dialogs shown finish the activity on cancel or from their
        // callback.
        if (playServicesUpToDate) {
            deferred.resolve(null);
        } else {
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    getActivity().finish();
                }
            };
            // User-recoverable codes get the Play Services library's own dialog; any other code
            // gets a plain app dialog that shows the numeric code.
            if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServiceCode)) {
                // Simple error dialog for default Google Play Services errors.
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                        googlePlayServiceCode, getActivity(), 0, onCancelListener);
                // getErrorDialog can return null, in which case nothing is shown.
                if (errorDialog != null)
                    errorDialog.show();
            } else {
                // Notify the user about the error and close the activity after user input.
                getHostActivity().pushDialog(new SimpleDialog.Builder()
                        .text(R.string.google_play_services_unavailable, googlePlayServiceCode)
                        .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                            @Override
                            public void call(SimpleDialog simpleDialog, Boolean ok) {
                                getActivity().finish();
                            }
                        })
                        .build());
            }
        }
        return deferred.promise;
    }

    private Promise showCautionDialog() {
        // Cached, so a retry never shows the caution dialog a second time in the same fragment.
        if (cautionDialogPromise != null) return cautionDialogPromise;
        final Promise.Deferred deferred = Promise.defer();
        cautionDialogPromise = deferred.promise;

        // Skipped once the user has ticked the dialog's checkbox on an earlier start, because the
        // callback below stores that choice.
        if (Preferences.doNotShowCautionDialog()) {
            deferred.resolve(null);
        } else {
            CautionDialog cautionDialog = CautionDialog.dialogWithTitle(
                    0,
                    getString(R.string.warning_dialog, getString(R.string.app_name)),
                    getString(R.string.warning_dialog_legal_text),
                    R.string.warning_dialog_checkbox,
                    R.string.warning_dialog_button_text,
                    new CallbackBlock<CautionDialog>() {
                        @Override
                        public void call(CautionDialog cautionDialog) {
                            if (cautionDialog.isChecked())
                                Preferences.setDoNotShowCautionDialog(true);
                            deferred.resolve(null);
                        }
                    });
            // Not cancellable, so the button callback is the only thing that resolves this step.
            cautionDialog.setCancelable(false);
            getHostActivity().pushDialog(cautionDialog);
        }
        return deferred.promise;
    }

    /**
     * INVISIBLE rather than GONE keeps the wheel's space in the layout, so the logos do not shift
     * when it appears.
     */
    private void showProgress(boolean show) {
        //noinspection ResourceType
        mLoadingProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
