/*
 * Builds the settings screen: a row of language flags, switches for distance units and sound, and
 * a header with a close button, each reading and writing Preferences directly. setShowStandalone
 * and setTheme take effect only if called before the view is created, because onCreateView reads
 * them to choose colours, header visibility and the version label. LanguageAdapter builds the flag
 * views and keeps them for selection changes, and on each resume a Runnable scrolls the row so the
 * selected flag is centred.
 */
package fi.fennovo.goteam.client.fragments;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ankri.views.Switch;

import fi.fennovo.goteam.client.Config;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.FragmentWrapperDialog;
import fi.fennovo.goteam.client.localization.Localization;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.themes.ITheme;

import java.util.Locale;

public class SettingsFragment extends BaseFragment {

    /**
     * Kept from onCreateView so LanguageAdapter.getView can inflate flag views.
     */
    private LayoutInflater mInflater = null;
    private LanguageAdapter mLanguageAdapter;
    /**
     * True by default: full screen with a white background, a themed header and the version label;
     * false gives dark text with no header.
     */
    private boolean mStandalone = true;
    private ITheme theme;
    private CallbackBlock.P0 languageChanged;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        assert root!= null;

        mInflater = inflater;

        // The adapter is used only to produce views, which are added straight into a LinearLayout.
        // Each getView call also records the view in the adapter for later selection updates.
        LinearLayout languageGrid = (LinearLayout) root.findViewById(R.id.settings_languages);
        languageGrid.removeAllViews();
        mLanguageAdapter = new LanguageAdapter();
        for (int i = 0; i < mLanguageAdapter.getCount(); i++) {
            languageGrid.addView(mLanguageAdapter.getView(i, null, languageGrid));
        }

        Switch distanceSwitch = (Switch) root.findViewById(R.id.settings_miles);
        distanceSwitch.setChecked(Preferences.isImperialSystemUsed());
        distanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setImperialSystemUsed(isChecked);
            }
        });

        Switch soundSwitch = (Switch) root.findViewById(R.id.settings_sounds);
        soundSwitch.setChecked(Preferences.isSoundEnabled());
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setSoundEnabled(isChecked);
            }
        });

        // Embedded use switches the labels to the dark-foreground colour; standalone use paints
        // the root white instead.
        if (!mStandalone) {
            int textColor = getResources().getColor(R.color.text_dark_foreground);
            distanceSwitch.setTextColor(textColor);
            soundSwitch.setTextColor(textColor);
            ((TextView) root.findViewById(R.id.settings_language_textview)).setTextColor(textColor);
        } else {
            root.setBackgroundColor(Color.WHITE);
        }

        setVersionInfo(root);
        setupHeader(root);
        return root;
    }

    private void setVersionInfo(View root) {
        if (mStandalone) {
            TextView versionView = (TextView) root.findViewById(R.id.version_textview);
            versionView.setVisibility(View.VISIBLE);
            versionView.setText(Config.CLIENT_VERSION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; the Runnable returns early unless the fragment is resumed and the
        // flags are laid out.
        mCenterOnSelectedFlag.run();
    }

    public void setTheme(ITheme theme) {
        this.theme = theme;
    }

    public void setShowStandalone(boolean standalone) {
        mStandalone = standalone;
    }

    @Override
    protected void updateTexts(View root) {
        ((TextView) root.findViewById(R.id.component_header_text)).setText(getString(R.string.settings_heading).toUpperCase());
        updateText(root, R.id.settings_language_textview, R.string.settings_language);
        updateText(root, R.id.settings_sounds, R.string.settings_sounds);
        updateText(root, R.id.settings_miles, R.string.settings_miles);
    }

    private void setupHeader(View root) {
        if (!mStandalone) {
            root.findViewById(R.id.component_heading_container).setVisibility(View.GONE);
        } else {
            // A theme set before onCreateView colours the header; without one the app's main
            // colour is used.
            if (theme != null) {
                setBackgroundColorForView(root.findViewById(R.id.component_heading_container), theme.getMainColor());
            } else {
                setBackgroundColorForView(root.findViewById(R.id.component_heading_container),
                        getResources().getColor(R.color.main_color));
            }

            root.findViewById(R.id.component_header_close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When hosted inside a FragmentWrapperDialog, closing dismisses that dialog;
                    // otherwise the fragment is popped from the host activity.
                    if (getParentFragment() != null && getParentFragment() instanceof FragmentWrapperDialog) {
                        ((FragmentWrapperDialog)getParentFragment()).dismiss();
                    } else {
                        getHostActivity().popFragment(SettingsFragment.this);
                    }
                }
            });
        }
    }

    public CallbackBlock.P0 getLanguageChanged() {
        return languageChanged;
    }

    public void setLanguageChangedCallback(CallbackBlock.P0 languageChanged) {
        this.languageChanged = languageChanged;
    }

    class LanguageAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Parallel arrays indexed by flag position; mDefault holds the language code of the
         * selected flag.
         */
        private LangMap[] mFlags = null;
        private View[] mViews = null;
        private String mDefault = null;

        public LanguageAdapter() {
            // The languages array and the language_flags array must list entries in the same order
            // and count, as the asserts check, since position i pairs a name with a flag.
            String[] langNames = getResources().getStringArray(R.array.languages);
            assert langNames != null;

            int count = langNames.length;
            mFlags = new LangMap[count];
            mViews = new View[count];

            for (int i = 0; i < count; i++) {
                mFlags[i] = new LangMap(langNames[i]);
            }

            TypedArray langFlags = getResources().obtainTypedArray(R.array.language_flags);
            assert langFlags != null;
            assert langFlags.length() == count;

            for (int i = 0; i < count; i++) {
                // A missing flag resource yields 0.
                mFlags[i].mDrawable = langFlags.getResourceId(i, 0);
            }
            langFlags.recycle();

            // The device's current language is preselected if it appears in the list; otherwise
            // mDefault falls back to the first entry.
            String current = Locale.getDefault().getLanguage();
            for (LangMap flag: mFlags) {
                if (flag.mLanguage.equals(current)) {
                    mDefault = current;
                    break;
                }
            }

            if (mDefault == null) {
                mDefault = mFlags[0].mLanguage;
            }
        }

        @Override
        public int getCount() {
            return mFlags.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the view recorded by getView for that position, or null if getView has not
            // yet been called for it.
            return mViews[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // convertView is ignored, so each call inflates a fresh view and replaces the stored
            // one.
            ImageView v = (ImageView) mInflater.inflate(R.layout.component_language, viewGroup, false);
            assert v != null;

            v.setImageResource(mFlags[i].mDrawable);
            v.setTag(mFlags[i]);
            v.setOnClickListener(this);
            v.setSelected(mDefault.equals(mFlags[i].mLanguage));
            mViews[i] = v;
            return v;
        }

        @Override
        public void onClick(View view) {
            LangMap lang = (LangMap) view.getTag();
            mDefault = lang.mLanguage;

            // All flags are cleared before the clicked one is selected, so exactly one stays
            // highlighted; null entries are flags whose view was never built.
            for (View v: mViews) {
                if (v != null) {
                    v.setSelected(false);
                }
            }

            view.setSelected(true);

            // After the locale changes, this fragment's texts are refreshed, the host activity is
            // told, and any registered languageChanged callback runs last.
            Localization.setLanguage(getActivity().getBaseContext(), lang.mLanguage);
            updateTexts();
            getHostActivity().onLocalizationChanged();
            if (languageChanged != null) languageChanged.call();
        }

        class LangMap {
            String mLanguage;
            int mDrawable = 0;

            public LangMap(String id) {
                mLanguage = id;
            }
        }
    }

    private Runnable mCenterOnSelectedFlag = new Runnable() {

        // Counts delayed retries across every run of this Runnable for the fragment's lifetime.
        // Once it exceeds 20 (21 retries at 100 apart), it stops trying.
        private int mTimes = 0;

        @Override
        public void run() {
            if (!isResumed()) return;

            // At least two flags are needed, because layout is detected from the second flag,
            // whose left edge is 0 only before layout.
            if (mLanguageAdapter.getCount() < 2) return;

            // Retry until the flags have been laid out
            View view = (View) mLanguageAdapter.getItem(1);
            if (view.getLeft() == 0) {
                if (mTimes > 20) return;
                mTimes++;
                getHostActivity().getHandler().postDelayed(this, 100);
                return;
            }

            HorizontalScrollView scrollView = (HorizontalScrollView) getView().findViewById(R.id.settings_languages_container);

            for (int i = 0; i < mLanguageAdapter.getCount(); i++) {
                View v = (View) mLanguageAdapter.getItem(i);
                if (v.isSelected()) {
                    int w = v.getWidth();
                    w = w / 2;

                    int sw = scrollView.getWidth();
                    sw = sw / 2;

                    // Centres the selected flag. For example, left 300, width 100 and a scroll
                    // view 400 wide give 300 - 200 + 50 = 150, putting the flag's centre, 350, in
                    // the middle of the visible 150–550 range.
                    scrollView.scrollTo(v.getLeft() - sw + w, 0);
                    return;
                }
            }
        }
    };
}
