/*
 * Shows the details of an activity, a saved activity or a server group, and lets the user pick it.
 * The host must call setMode and setDescriptive, and may call setKeyRequirement and setImageData,
 * before the view is created. After recreation these values are rebuilt from saved state, and
 * onCreateView throws if the mode or descriptive is still missing. onCreateView builds the theme
 * and the fixed views, while onResume refreshes the key info and the image. The choose button acts
 * by mode: it downloads a new activity after the password and saved-copy checks, starts a saved
 * activity, or closes and resolves the result promise with the server group.
 */
package fi.fennovo.goteam.client.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.FragmentWrapperDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.keys.KeyRequirement;
import fi.fennovo.goteam.client.keys.KeyRequirementStringBuilder;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.models.runtime.ActivityData.ActivityStatus;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.protocols.Descriptive;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.themes.ThemeMix;
import fi.fennovo.goteam.client.utilities.ExclusiveClickFilter;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.fennovo.goteam.client.views.InputMethodCloser;
import fi.brivevo.androidutilslib.util.HashDigest;

public class DescriptionFragment extends ActivityStartingFragment {

    /**
     * Each mode fixes which Descriptive class is used to rebuild mDescriptive from JSON, as well
     * as the choose button's label and action.
     */
    public enum Mode {
        ACTIVITY(ActivityDescriptor.class),
        SAVED_ACTIVITY(ActivityDescriptor.class),
        SERVER_GROUP(ServerGroup.class);

        Mode(Class<? extends Descriptive> descriptiveClass) {
            this.descriptiveClass = descriptiveClass;
        }

        public Class<? extends Descriptive> getDescriptiveClass() {
            return descriptiveClass;
        }

        private final Class<? extends Descriptive> descriptiveClass;
    }

    private static final String DESCRIPTIVE_KEY = "descriptive";
    private static final String TYPE_KEY = "type";
    private static final String IMAGE_DATA_KEY = "imageData";
    private static final String HAS_KEY_REQUIREMENT_KEY = "hasKeyRequirement";

    private Descriptive mDescriptive = null;
    private KeyRequirement mKeyRequirement = null;
    private Mode mMode;
    private byte[] imageData = null;
    /**
     * Resolved only in the SERVER_GROUP branch of chooseButtonClicked; the activity modes never
     * resolve it.
     */
    private final Promise.Deferred mResultPromise = Promise.defer();
    private ITheme mTheme = null;
    private EditText mPasswordInput = null;
    private Button mChooseButton = null;

    private final ExclusiveClickFilter mButtonTouchListener = new ExclusiveClickFilter(2.0);

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_description, container, false);

        if(savedInstanceState != null) {
            loadInstanceState(savedInstanceState);
        }
        // Both checks run after any saved state is loaded, so a recreated fragment passes them
        // without the setters being called again.
        if(mMode == null) {
            throw new IllegalStateException("type required");
        }
        if(mDescriptive == null) {
            throw new IllegalStateException("descriptive required");
        }

        // The theme must exist before the setup calls below, since they read its main color and
        // background image URL.
        mTheme = createTheme();

        setupHeaderView(root);
        setupBackgroundImageView(root);
        setupButtons(root);
        setupPasswordInput(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not once, so the key text and icon follow the key manager's state
        // each time the fragment is shown again.
        setupKeyInfo(getView());
        setupImageView(getView());
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Only a flag is stored for the key requirement, since mKeyRequirement
        // can be a reference to mDescriptive.
        if(mMode != null) {
            outState.putString(TYPE_KEY, mMode.name());
            outState.putByteArray(IMAGE_DATA_KEY, imageData);
            outState.putString(DESCRIPTIVE_KEY, Helpers.toJSON(mDescriptive));
            outState.putBoolean(HAS_KEY_REQUIREMENT_KEY, mKeyRequirement != null);
        }
    }

    private void loadInstanceState(Bundle savedInstanceState) {
        // The mode is restored first because the JSON restore below needs
        // mMode.getDescriptiveClass().
        setMode(Mode.valueOf(savedInstanceState.getString(TYPE_KEY)));
        setImageData(savedInstanceState.getByteArray(IMAGE_DATA_KEY));
        setDescriptive(Helpers.toObject(savedInstanceState.getString(DESCRIPTIVE_KEY), mMode.getDescriptiveClass()));
        // For SERVER_GROUP the requirement is not restored. After recreation a server group
        // therefore shows no key info and counts as meeting any requirement.
        if(savedInstanceState.getBoolean(HAS_KEY_REQUIREMENT_KEY) && !(mMode == Mode.SERVER_GROUP)) {
            mKeyRequirement = ((KeyRequirement) mDescriptive);
        }
    }

    protected void updateTexts(View root) {
        updateText(root, R.id.fragment_description_details, mDescriptive.getDescription());
        ((TextView)root.findViewById(R.id.fragment_description_password)).setHint(R.string.select_details_password);

        if(mMode == Mode.SAVED_ACTIVITY) {
            // A Preloaded saved activity reads as join, and any other saved activity reads as
            // continue.
            mChooseButton.setText(isShowingPreloadedActivity() ? R.string.select_details_join : R.string.general_continue);
        }
        else if(mMode == Mode.ACTIVITY) {
            mChooseButton.setText(R.string.general_download);
        }
        else {
            mChooseButton.setText(R.string.select_details_choose);
        }
    }

    private ITheme createTheme() {
        // Server groups are themed from the group itself; both activity modes are themed from the
        // activity descriptor.
        return mMode == Mode.SERVER_GROUP
                ? ThemeMix.themeForServerGroup((ServerGroup) mDescriptive, getServices().getThemeManager(), getServices().getMasterManager())
                : ThemeMix.themeForActivity(getDescriptor(), getServices().getThemeManager(), getServices().getMasterManager());
    }

    private void setupHeaderView(View root) {
        ((TextView)root.findViewById(R.id.component_header_text)).setText(mDescriptive.getName().toUpperCase());
        setBackgroundColorForView(root.findViewById(R.id.fragment_description_header), mTheme.getMainColor());
        root.findViewById(R.id.component_header_close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                close();
            }
        });
    }

    private void setupBackgroundImageView(View root) {
        ((ImageView)root.findViewById(R.id.fragment_description_background))
                .setImageBitmap(getServices().getThemeManager().imageForUrl(mTheme.getBackgroundImageUrl()));
    }

    private void setupButtons(View root) {
        mChooseButton = (Button) root.findViewById(R.id.fragment_description_choose);
        mChooseButton.setTextColor(parseColor(mTheme.getMainColor()));
        mChooseButton.setOnTouchListener(mButtonTouchListener);
        mChooseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                chooseButtonClicked();
            }
        });
        final Button cancelButton = (Button) root.findViewById(R.id.fragment_description_cancel);
        cancelButton.setTextColor(parseColor(mTheme.getMainColor()));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                close();
            }
        });

        // The button is disabled when the key requirement is unmet, unless this is a saved
        // activity that is not Preloaded. For example, an Ongoing saved activity with unmet keys
        // gives false for the second operand, so it stays enabled. In SERVER_GROUP the first
        // branch of the || is true, so getDescriptor is never reached.
        if(!isKeyRequirementMet() && (!(mMode == Mode.SAVED_ACTIVITY) || getDescriptor().getActivityStatus() == ActivityStatus.Preloaded)) {
            mChooseButton.setEnabled(false);
            mChooseButton.setTextColor(getResources().getColor(R.color.medium_gray_color));
        }
    }

    private void setupPasswordInput(View root) {
        mPasswordInput = (EditText) root.findViewById(R.id.fragment_description_password);
        // The InputMethodCloser is built only for its effect on the input and is not kept. The
        // field is hidden when no passcode is set or the mode is SAVED_ACTIVITY.
        if(needsPassword()) {
            new InputMethodCloser(root, mPasswordInput);
        }
        else {
            mPasswordInput.setVisibility(View.GONE);
        }
    }

    private void setupKeyInfo(View view) {
        TextView text = (TextView) view.findViewById(R.id.fragment_description_key_info_text);
        View iconContainer = view.findViewById(R.id.fragment_description_key_info_icon_container);
        ImageView icon = (ImageView) view.findViewById(R.id.fragment_description_key_info_icon);

        // Key info is hidden when there is no requirement, when the expression is null or empty,
        // or for an Ongoing saved activity. Otherwise the icon resource is chosen by
        // isKeyRequirementMet.
        if (mKeyRequirement == null
                || isShowingOngoingActivity()
                || mKeyRequirement.getRequiredKeyExpression() == null
                || mKeyRequirement.getRequiredKeyExpression().length() <= 0) {
            iconContainer.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        } else {
            text.setText(KeyRequirementStringBuilder.buildString(mKeyRequirement, getServices().getKeyManager(), getHostActivity().getContext()));

            if (isKeyRequirementMet()) {
                icon.setImageResource(R.drawable.key_ok);
            } else {
                icon.setImageResource(R.drawable.key_red);
            }
        }
    }

    private void setupImageView(View root) {
        ImageView imageView = root.findViewById(R.id.fragment_description_image);
        // The bytes are decoded again on each resume rather than cached. BitmapFactory returns
        // null for bytes it cannot decode, which leaves the view empty.
        if(imageData == null) {
            imageView.setVisibility(View.GONE);
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            imageView.setImageBitmap(bitmap);
        }
    }

    public Promise getResultPromise() {
        return mResultPromise.promise;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setDescriptive(Descriptive descriptive) {
        mDescriptive = descriptive;
    }

    public void setKeyRequirement(KeyRequirement keyRequirement) {
        mKeyRequirement = keyRequirement;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    private void chooseButtonClicked() {
        if(mMode == Mode.ACTIVITY) {
            ActivityDescriptor desc = getDescriptor();
            InputMethodCloser.closeInput(mPasswordInput);
            // The double negation means this branch continues when no password is needed or the
            // typed password matches.
            if (!(needsPassword() && !checkPassword(mPasswordInput.getText().toString(), mDescriptive.getPasscode()))) {
                // A stored copy with the same id that is not Finished is offered instead of a
                // second download. When the copy is Finished or there is none, a
                // DownloadActivityFragment is pushed and then given the descriptor.
                ActivityDescriptor savedActivity = ActionTrack.loadDescriptorForActivityWithId(desc.getId(), getServices().getFileManager());
                if (savedActivity != null && savedActivity.getActivityStatus() != ActivityStatus.Finished) {
                    showActivityAlreadyDownloadedDialog(savedActivity);
                } else {
                    DownloadActivityFragment downloadFragment = getHostActivity().pushFragment(DownloadActivityFragment.class);
                    downloadFragment.setActivityDescriptor(desc);
                }
            } else {
                getHostActivity().pushDialog(
                        new SimpleDialog.Builder().text(R.string.general_wrong_password).buttonColor(mTheme.getMainColor()).build()
                );
            }
        } else if(mMode == Mode.SAVED_ACTIVITY)  {
            ActivityDescriptor desc = getDescriptor();
            // No password or key check runs here; setupButtons already disabled the button for a
            // Preloaded saved activity with unmet keys.
            startDownloadedActivity(desc);
        } else {
            InputMethodCloser.closeInput(mPasswordInput);

            if(needsPassword() && !checkPassword(mPasswordInput.getText().toString(), mDescriptive.getPasscode())) {
                getHostActivity().pushDialog(
                        new SimpleDialog.Builder().text(R.string.general_wrong_password).buttonColor(mTheme.getMainColor()).build()
                );
            } else {
                // The fragment is closed before the promise resolves with the chosen group.
                close();
                mResultPromise.resolve(mDescriptive);
            }
        }
    }

    /**
     * The typed text is hashed with SHA-1 and its hex digest is compared with the stored passcode
     * using String.equals. The stored value must therefore be written exactly as hexDigest writes
     * it. An empty input is hashed like any other string.
     */
    private static boolean checkPassword(String password, String correctPassword) {
        HashDigest digest = new HashDigest("SHA-1");
        digest.update(password);

        String hexHash = digest.hexDigest();
        return correctPassword.equals(hexHash);
    }

    /**
     * The cast holds only for the two activity modes, and every caller checks the mode first, so
     * SERVER_GROUP never reaches it.
     */
    private ActivityDescriptor getDescriptor() {
        return ((ActivityDescriptor) mDescriptive);
    }

    private boolean isShowingPreloadedActivity() {
        return mMode == Mode.SAVED_ACTIVITY && getDescriptor().getActivityStatus() == ActivityStatus.Preloaded;
    }

    private boolean isShowingOngoingActivity() {
        return mMode == Mode.SAVED_ACTIVITY && getDescriptor().getActivityStatus() == ActivityStatus.Ongoing;
    }

    private boolean needsPassword() {
        // Saved activities never ask for the password.
        return !(mMode == Mode.SAVED_ACTIVITY) && mDescriptive.getPasscode() != null && mDescriptive.getPasscode().length() > 0;
    }

    /**
     * A missing or empty expression counts as met; otherwise the key manager's test result
     * decides.
     */
    private boolean isKeyRequirementMet() {
        return mKeyRequirement == null
                || mKeyRequirement.getRequiredKeyExpression() == null
                || mKeyRequirement.getRequiredKeyExpression().length() == 0
                || getServices().getKeyManager().testExpression(mKeyRequirement.getRequiredKeyExpression()).getResult();
    }

    /**
     * When hosted inside a FragmentWrapperDialog, the whole dialog is dismissed; otherwise this
     * fragment is popped from the host activity.
     */
    private void close() {
        if(getParentFragment() != null && getParentFragment() instanceof FragmentWrapperDialog) {
            ((FragmentWrapperDialog) getParentFragment()).dismiss();
        } else {
            getHostActivity().popFragment(this);
        }
    }

    private void showActivityAlreadyDownloadedDialog(final ActivityDescriptor savedActivity) {
        int text;
        // The message tells the user whether the stored copy was only preloaded or already
        // started.
        if (savedActivity.getActivityStatus() == ActivityStatus.Preloaded) {
            text = R.string.new_activity_already_preloaded;
        } else {
            text = R.string.new_activity_already_started;
        }
        final SimpleDialog dialog = new SimpleDialog.Builder()
                .cancellable(true)
                .okText(R.string.general_continue)
                .text(text)
                .buttonColor(mTheme.getMainColor())
                .callback(new CallbackBlock.P2<SimpleDialog, Boolean>() {
                    @Override
                    public void call(SimpleDialog dialog, Boolean ok) {
                        // The callback may arrive after the fragment has left the resumed state,
                        // and then nothing starts; an ok of false also does nothing.
                        if (isResumed() && ok) {
                            startDownloadedActivity(savedActivity);
                        }
                    }
                })
                .build();
        getHostActivity().pushDialog(dialog);
    }
}
