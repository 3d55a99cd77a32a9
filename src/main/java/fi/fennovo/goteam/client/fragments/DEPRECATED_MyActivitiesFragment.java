/*
 * Shows the user's saved activities in three tabbed lists, one each for preloaded, ongoing and
 * finished status, each with a text filter box and a message for when the list is empty.
 * onCreateView builds the tab buttons, the empty-list views, the adapters (which load their data
 * through populateData), the TabHost and then the filter bars, in that order. The selected tab and
 * the three filter texts are written to a Bundle on save and on pause, and written back on
 * recreation or resume. Tapping a row opens a detail fragment chosen by the current tab.
 * Long-pressing a row asks whether to delete the activity and then reloads every list.
 */
package fi.fennovo.goteam.client.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.BaseDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.models.runtime.ActivityData;
import fi.fennovo.goteam.client.models.runtime.ActivityDescriptor;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.AllCapsTransformation;
import fi.fennovo.goteam.client.utilities.DEPRECATED_AdapterFilter;
import fi.fennovo.goteam.client.utilities.EvenOddColoring;
import fi.fennovo.goteam.client.utilities.Filter;
import fi.fennovo.goteam.client.views.InputMethodCloser;

import java.util.List;

public class DEPRECATED_MyActivitiesFragment extends BaseFragment implements TabHost.OnTabChangeListener
{
    /**
     * Tab tags identify each tab in the TabHost and also form part of the bundle key that stores
     * that tab's filter text.
     */
    private static String ONGOING_TAG = "MA_Ongoing";
    private static String FINISHED_TAG = "MA_Finished";
    private static String PRELOADED_TAG = "MA_Preloaded";

    private TabHost mTabHost;

    private View mOngoingButton;
    private View mFinishedButton;
    private View mPreloadedButton;

    private TextView mOngoingMissing;
    private TextView mFinishedMissing;
    private TextView mPreloadedMissing;

    private LayoutInflater mInflater;
    private EditText mOngoingFilterEdit;
    private EditText mFinishedFilterEdit;
    private EditText mPreloadedFilterEdit;

    private Adapter mOngoingAdapter;
    private Adapter mFinishedAdapter;
    private Adapter mPreloadedAdapter;

    private EvenOddColoring mColorSetter;

    /**
     * Bundle keys are built by concatenation, so the ongoing filter is stored under
     * "myActivities-filter-MA_Ongoing".
     */
    private static String BUNDLE_TAG = "myActivities-";
    private static String BUNDLE_TAB = BUNDLE_TAG + "tab";
    private static String BUNDLE_FILTERS = BUNDLE_TAG + "filter-";
    /**
     * Holds the state captured in onPause until the next onResume applies it and clears it.
     */
    private Bundle mPausedBundle = null;

    /**
     * Status filters split one loaded list into per-tab subsets; equals is called on the constant,
     * so an entry with a null status is simply excluded.
     */
    private Filter<ActivityDescriptor> mOngoingFilter = new Filter<ActivityDescriptor>()
    {
        @Override
        protected boolean shouldInclude(ActivityDescriptor entry)
        {
            return (ActivityData.ActivityStatus.Ongoing.equals(entry.getActivityStatus()));
        }
    };

    private Filter<ActivityDescriptor> mFinishedFilter = new Filter<ActivityDescriptor>()
    {
        @Override
        protected boolean shouldInclude(ActivityDescriptor entry)
        {
            return (ActivityData.ActivityStatus.Finished.equals(entry.getActivityStatus()));
        }
    };

    private Filter<ActivityDescriptor> mPreloadedFilter =  new Filter<ActivityDescriptor>()
    {
        @Override
        protected boolean shouldInclude(ActivityDescriptor entry)
        {
            return ActivityData.ActivityStatus.Preloaded.equals(entry.getActivityStatus());
        }
    };

    /**
     * One shared transformation is applied to every row's team name label.
     */
    private AllCapsTransformation mTransformer = new AllCapsTransformation();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mInflater = inflater;
        View root = inflater.inflate(R.layout.deprecated_fragment_my_activities, container, false);
        // Order matters here: setupMissingViews must precede setupTabListAdapters because
        // populateData toggles those views, and the adapters must exist before setupFilterBars
        // attaches the filter fields to them.
        setupTabButtons(inflater);
        setupMissingViews(root);
        setupTabListAdapters(root);
        setupTabContainers(root);
        setHeadingStyle(root);
        setupFilterBars(root);
        deprecated_setupBackButton(root);
        // Adapter.getView uses this to colour each row by its position.
        mColorSetter = new EvenOddColoring(getResources());
        // restoreInstance needs the TabHost and the filter fields, so it runs only after every
        // setup step.
        if (savedInstanceState != null) {
            restoreInstance(savedInstanceState);
        }
        return (root);
    }

    private void setupTabButtons(LayoutInflater inflater)
    {
        // Buttons are inflated without a parent because the TabHost adopts them as tab indicators
        // in setupTabContainers.
        mOngoingButton = inflater.inflate(R.layout.view_tab_button, null, false);
        mFinishedButton = inflater.inflate(R.layout.view_tab_button, null, false);
        mPreloadedButton = inflater.inflate(R.layout.view_tab_button, null, false);

        // Of the three tab buttons, the first gets its left padding removed and the last its right
        // padding, so the outer edges sit flush; the finished button keeps both.
        resetPadding(mOngoingButton, false);
        resetPadding(mPreloadedButton, true);
    }

    private void setupMissingViews(View root)
    {
        // Each tab's content container repeats the same child ids, so each lookup is scoped to its
        // container first.
        mOngoingMissing = (TextView) root.
                findViewById(R.id.my_activities_ongoing).
                findViewById(R.id.filtered_missing);
        mFinishedMissing = (TextView) root.
                findViewById(R.id.my_activities_finished).
                findViewById(R.id.filtered_missing);
        mPreloadedMissing = (TextView) root.
                findViewById(R.id.my_activities_preloaded).
                findViewById(R.id.filtered_missing);
    }

    /**
     * Keeps only one horizontal padding: with right true it keeps the left and zeroes the right,
     * otherwise the reverse; for example, padding 8/8 with right true becomes 8/0. Top and bottom
     * are kept.
     */
    static void resetPadding(View view, boolean right)
    {
        int r = 0;
        int i = right ? view.getPaddingLeft() : 0 ;
        if (!right) {
            r = view.getPaddingRight();
        }
        view.setPadding(
                i,
                view.getPaddingTop(),
                r,
                view.getPaddingBottom());
    }

    private void setupTabListAdapters(View root)
    {
        mOngoingAdapter = new Adapter();
        mFinishedAdapter = new Adapter();
        mPreloadedAdapter = new Adapter();

        // Data is loaded before the lists get their adapters, so each list shows its content and
        // empty state from the start.
        populateData();

        ((ListView) root
                .findViewById(R.id.my_activities_ongoing)
                .findViewById(R.id.filtered_list)).setAdapter(mOngoingAdapter);
        ((ListView) root
                .findViewById(R.id.my_activities_finished)
                .findViewById(R.id.filtered_list)).setAdapter(mFinishedAdapter);
        ((ListView) root
                .findViewById(R.id.my_activities_preloaded)
                .findViewById(R.id.filtered_list)).setAdapter(mPreloadedAdapter);
    }

    private void setupTabContainers(View root)
    {
        TabHost tabHost = (TabHost) root.findViewById(R.id.my_activities_tabHost);
        mTabHost = tabHost;
        // setup() is required before adding tabs to a TabHost found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        tabHost.setOnTabChangedListener(this);

        TabHost.TabSpec ongoing = tabHost.newTabSpec(ONGOING_TAG);
        ongoing.setContent(R.id.my_activities_ongoing);
        ongoing.setIndicator(mOngoingButton);

        TabHost.TabSpec finished = tabHost.newTabSpec(FINISHED_TAG);
        finished.setContent(R.id.my_activities_finished);
        finished.setIndicator(mFinishedButton);

        TabHost.TabSpec preloaded = tabHost.newTabSpec(PRELOADED_TAG);
        preloaded.setContent(R.id.my_activities_preloaded);
        preloaded.setIndicator(mPreloadedButton);

        // Tabs appear in the order they are added, so preloaded is shown leftmost and is the first
        // tab.
        tabHost.addTab(preloaded);
        tabHost.addTab(ongoing);
        tabHost.addTab(finished);
    }

    @Override
    protected void updateTexts(View root)
    {
        // Fills every visible label from string resources: the heading, the filter hints, the tab
        // captions and the empty-list messages.
        updateText(root, R.id.component_heading, R.string.my_activities_heading);
        root.findViewById(R.id.component_heading_container).setBackgroundColor(getResources().getColor(R.color.my_activities_color));

        mOngoingFilterEdit.setHint(R.string.my_activities_filter);
        mFinishedFilterEdit.setHint(R.string.my_activities_filter);
        mPreloadedFilterEdit.setHint(R.string.my_activities_filter);

        updateText(mOngoingButton,  R.id.tab_button_text, R.string.my_activities_ongoing);
        updateText(mFinishedButton,  R.id.tab_button_text, R.string.my_activities_finished);
        updateText(mPreloadedButton,  R.id.tab_button_text, R.string.my_activities_preloaded);

        mOngoingMissing.setText(R.string.my_activities_no_ongoing);
        mFinishedMissing.setText(R.string.my_activities_no_finished);
        mPreloadedMissing.setText(R.string.my_activities_no_downloaded);
    }

    private void setHeadingStyle(View root)
    {
        root.findViewById(R.id.component_heading_container).setBackgroundColor(getResources().getColor(R.color.my_activities_color));
        ((ImageView) root.findViewById(R.id.component_heading_sub_image)).setImageResource(R.drawable.myactivities_headericon);

    }

    private void setupFilterBars(View root)
    {
        // All three filter fields share the id filtered_input, so each is found inside its own tab
        // container.
        mOngoingFilterEdit = (EditText) root.findViewById(R.id.my_activities_ongoing).findViewById(R.id.filtered_input);
        mFinishedFilterEdit =(EditText) root.findViewById(R.id.my_activities_finished).findViewById(R.id.filtered_input);
        mPreloadedFilterEdit =(EditText) root.findViewById(R.id.my_activities_preloaded).findViewById(R.id.filtered_input);

        // Typing in a field filters its adapter; the filtered results come back through
        // Adapter.setFilteredData.
        DEPRECATED_AdapterFilter.attachToEditText(mOngoingFilterEdit,    mOngoingAdapter    );
        DEPRECATED_AdapterFilter.attachToEditText(mFinishedFilterEdit,   mFinishedAdapter   );
        DEPRECATED_AdapterFilter.attachToEditText(mPreloadedFilterEdit,  mPreloadedAdapter   );

        // Ties keyboard closing to the root view for all three filter fields.
        new InputMethodCloser(root, mOngoingFilterEdit, mFinishedFilterEdit, mPreloadedFilterEdit);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Before onCreateView has run there are no views to read, so nothing is stored.
        if (mTabHost != null)
        {
            outState.putString(BUNDLE_TAB, mTabHost.getCurrentTabTag());
            outState.putString(BUNDLE_FILTERS + ONGOING_TAG,   getText(mOngoingFilterEdit));
            outState.putString(BUNDLE_FILTERS + FINISHED_TAG,  getText(mFinishedFilterEdit));
            outState.putString(BUNDLE_FILTERS + PRELOADED_TAG, getText(mPreloadedFilterEdit));
        }
    }

    private void restoreInstance(Bundle inState)
    {
        // Missing keys fall back to the ongoing tab and empty filters.
        mTabHost.setCurrentTabByTag     (getDefault(inState,  BUNDLE_TAB,                             ONGOING_TAG));
        mOngoingFilterEdit.setText      (getDefault(inState,  BUNDLE_FILTERS + ONGOING_TAG,   ""));
        mFinishedFilterEdit.setText     (getDefault(inState,  BUNDLE_FILTERS + FINISHED_TAG,  ""));
        mPreloadedFilterEdit.setText    (getDefault(inState,  BUNDLE_FILTERS + PRELOADED_TAG, ""));
    }

    private static String getText(EditText text)
    {
        Editable s = text.getText();
        // The assert only takes effect when assertions are enabled at runtime.
        assert(s != null);
        return s.toString();
    }

    /**
     * Returns def whenever the key is absent or holds null.
     */
    private static String getDefault(Bundle state, String key, String def)
    {
        String value = state.getString(key);
        return value != null ? value : def;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mPausedBundle != null)
        {
            // Clearing afterwards stops a later resume without a pause from applying old state
            // again.
            restoreInstance(mPausedBundle);
            mPausedBundle = null;
        }
    }

    @Override
    public void onPause()
    {
        // Captures the tab and filters into a fresh bundle by reusing onSaveInstanceState, so
        // leaving and returning to the fragment keeps them.
        Bundle outState = new Bundle();
        onSaveInstanceState(outState);
        mPausedBundle = outState;
        super.onPause();
    }

    @Override
    public void onTabChanged(String tabId)
    {
        // Only the newly selected tab's adapter is notified; Adapter.notifyDataSetChanged forwards
        // the call only when that adapter's data changed, as after a delete.
        mTabHost.clearFocus();
        if (ONGOING_TAG.equals(tabId))
        {
            mOngoingAdapter.notifyDataSetChanged();
        }
        else if (FINISHED_TAG.equals(tabId))
        {
            mFinishedAdapter.notifyDataSetChanged();
        }
        else if (PRELOADED_TAG.equals(tabId))
        {
            mPreloadedAdapter.notifyDataSetChanged();
        }
    }

    private void populateData()
    {
        // The file list is read once and each status filter takes its subset from the same list.
        List<ActivityDescriptor> activities = ActionTrack.savedActivities(getServices().getFileManager());
        mOngoingAdapter   .setData(mOngoingFilter  .filter(activities));
        mFinishedAdapter  .setData(mFinishedFilter .filter(activities));
        mPreloadedAdapter .setData(mPreloadedFilter.filter(activities));
        setMissing(mOngoingMissing,   mOngoingAdapter  );
        setMissing(mFinishedMissing,  mFinishedAdapter );
        setMissing(mPreloadedMissing, mPreloadedAdapter);
    }

    private static void setMissing(TextView view, BaseAdapter adapter)
    {
        // The empty-list message is shown only when the adapter has zero rows.
        view.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private void activityClicked(ActivityDescriptor data)
    {
        // A finished activity opens its results view; rows on any other tab open the description
        // screen.
        String currentTab = mTabHost.getCurrentTabTag();
        if (FINISHED_TAG.equals(currentTab))
        {
            InputMethodCloser.closeInput(mFinishedFilterEdit);
            finishedActivityClicked(data);
        }
        else
        {
            unfinishedActivityClicked(currentTab, data);
        }
    }

    private void finishedActivityClicked(ActivityDescriptor data)
    {
        getHostActivity().pushFragment(FinishedActivityFragment.class)
                .setActivityDescriptor(data);
    }

    private void unfinishedActivityClicked(String currentTab, ActivityDescriptor activity)
    {
        // Preloaded activities also get a key requirement; this is decided by the activity's
        // status, not by the current tab.
        DescriptionFragment fragment = getHostActivity().pushFragment(DescriptionFragment.class);
        fragment.setMode(DescriptionFragment.Mode.SAVED_ACTIVITY);
        fragment.setDescriptive(activity);
        if (activity.getActivityStatus() == ActivityData.ActivityStatus.Preloaded) {
            fragment.setKeyRequirement(activity);
        }
        // Hides the keyboard belonging to the tab the row was tapped in.
        if (ONGOING_TAG.equals(currentTab)) {
            InputMethodCloser.closeInput(mOngoingFilterEdit);
        }
        else if (PRELOADED_TAG.equals(currentTab)) {
            InputMethodCloser.closeInput(mPreloadedFilterEdit);
        }
    }

    /**
     * Adapter: mData holds the status subset from populateData, and mResults the text-filtered
     * subset, where null means no text filter result, so mData is shown. mInvalidData marks a
     * change not yet pushed to the list.
     */
    class Adapter extends BaseAdapter implements Filterable, DEPRECATED_AdapterFilter.FilteredAdapter<ActivityDescriptor>
    {
        private boolean                     mInvalidData = true;
        private List<ActivityDescriptor>    mData        = null;
        private List<ActivityDescriptor>    mResults     = null;

        public void setData(List<ActivityDescriptor> data)
        {
            mData = data;
            // A new data set drops any earlier filter result, so rows appear unfiltered until the
            // filter reports again.
            mResults = null;
            mInvalidData = true;
        }

        @Override
        public int getCount()
        {
            // Example: with mResults null and five entries in mData the count is 5; with mResults
            // an empty list the count is 0, whatever mData holds.
            return (mResults == null) ? (mData     != null ?  mData.size() :  0) :
                                        (mResults         !=  null ?  mResults.size() : 0);
        }

        @Override
        public Object getItem(int position)
        {
            // Uses the same rule as getCount: the filter results when present, otherwise the full
            // data.
            return (mResults == null) ? mData    .get(position) :
                                        mResults .get(position) ;
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the row position, so it changes whenever filtering or deleting shifts
            // rows.
            return position;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Suppresses redundant refreshes, for example when switching back to a tab whose data
            // has not changed; the flag is cleared either way.
            if (mInvalidData)
            {
                super.notifyDataSetChanged();
            }
            mInvalidData = false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = mInflater.inflate(R.layout.chooser_list_item, parent, false);
            assert(view != null);  
            ActivityDescriptor descriptor;
            if (mResults == null) {
                descriptor = mData    .get(position);
            } else {
                descriptor = mResults .get(position);
            }

            TextView itemHeading = (TextView) view.findViewById(R.id.chooser_list_item_heading);
            itemHeading.setText(descriptor.getName());
            // Heading text and icon take the theme colour for this position, so colours follow row
            // order and not the activity.
            itemHeading.setTextColor(Theme_DEPRECATED.defaultTheme().getColor(position));

            ImageView itemImage = (ImageView) view.findViewById(R.id.chooser_list_item_image);
            itemImage.setImageResource(R.drawable.activities_headericon);
            itemImage.setColorFilter(Theme_DEPRECATED.defaultTheme().getColor(position));


            TextView body = (TextView) view.findViewById(R.id.chooser_list_item_body);
            body.setText(descriptor.getDescription());
            // Keeps the description to one line, cut with an ellipsis at its end.
            body.setSingleLine();
            body.setEllipsize(TextUtils.TruncateAt.END);

            ((ImageView) view.findViewById(R.id.chooser_list_item_heading_icon)).setVisibility(View.GONE);

            TextView team = (TextView) view.findViewById(R.id.chooser_list_item_team);
            // The team label is shown only for a non-empty team name on a non-incognito activity;
            // otherwise it keeps the visibility set in the layout.
            if ((descriptor.getTeamName() != null) && (descriptor.getTeamName().length() > 0) && !descriptor.getIncognito())
            {
                team.setVisibility(View.VISIBLE);
                team.setText(descriptor.getTeamName());
                team.setTransformationMethod(mTransformer);
            }

            // A final copy lets the click listeners below capture this row's descriptor.
            final ActivityDescriptor data = descriptor;
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    activityClicked(data);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                // The confirmation dialog names the activity in its body text and can be
                // cancelled.
                BaseDialog dialog =
                        new SimpleDialog.Builder().
                        title(R.string.my_activities_remove_title).
                        text(R.string.my_activities_remove_body, data.getName()).
                        okText(R.string.my_activities_remove_confirm).
                        cancelText(R.string.general_cancel).
                        cancellable(true).
                        callback(new CallbackBlock.P2<SimpleDialog,Boolean>() {

                            @Override
                            public void call(SimpleDialog dialog, Boolean ok) {
                                // On confirm, the activity is deleted by id and all three lists
                                // are reloaded; setData marks each adapter invalid, so this
                                // adapter's notify goes through, and the others refresh when their
                                // tab is selected.
                                if (ok) {
                                    getServices().
                                        getFileManager().
                                        deleteActivity(data.getId());
                                    populateData();
                                    Adapter.this.notifyDataSetChanged();
                                }
                            }
                        }).
                        build();
                    getHostActivity().pushDialog(dialog);
                    return true;
                }
            });


            // Applies the even/odd row colouring by position last, after the row's content is set.
            mColorSetter.applyColor(position, view);
            return (view);
        }

        @Override
        public android.widget.Filter getFilter() {
            // Text filtering reaches this adapter through setFilteredData, not through this
            // method.
            return null;
        }

        @Override
        public void setFilteredData(List<ActivityDescriptor> data) {
            // Marking the data invalid first ensures the following notify reaches the list.
            mResults = data;
            mInvalidData = true;
            notifyDataSetChanged();
        }
    }
}
