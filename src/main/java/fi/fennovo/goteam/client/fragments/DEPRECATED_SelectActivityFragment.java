/*
 * Lists the activities that the chosen service provider's backend returns for the device's last
 * known coordinate, lets the user filter them by text, and when one is tapped downloads it in
 * full, posts it on the event bus and removes this fragment. setServiceProvider must run before
 * onCreate, or the provider must come back from saved state, because it builds the network engine
 * that the list request in onCreate uses. The list request and the item downloads share one
 * progress dialog field. Loaded activities go into mActivities, which the adapter shows unless the
 * filter has delivered a narrower list. A download that finishes while the fragment is not resumed
 * is kept in mPendingSelection and completed in onResume.
 */
package fi.fennovo.goteam.client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.NoConnectionDialog;
import fi.fennovo.goteam.client.events.DEPRECATED_DescriptionSelectedEvent;
import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.master.ServiceProvider_DEPRECATED;
import fi.fennovo.goteam.client.network.DEPRECATED_ActivityDescriptionDownloader;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.engines.ActivityNetworkEngine;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.DEPRECATED_AdapterFilter;
import fi.fennovo.goteam.client.utilities.EvenOddColoring;
import fi.fennovo.goteam.client.views.InputMethodCloser;
import fi.fennovo.goteam.client.views.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class DEPRECATED_SelectActivityFragment extends BaseFragment {

    /**
     * Holds the full list from the last successful load. It starts empty rather than null, so
     * getCount and toArray work before any result arrives.
     */
    private ActivityDescription[] mActivities = new ActivityDescription[0];

    private LayoutInflater mInflater = null;

    private ProgressDialog mProgressDialog = null;

    /**
     * Created with the fragment, before any view exists, so the filter bar and the list both bind
     * to this one instance.
     */
    private ActivityAdapter mAdapter = new ActivityAdapter();

    /**
     * Null until setServiceProvider runs. onCreate calls into it, so a provider must be set, or
     * restored from saved state, before onCreate.
     */
    private ActivityNetworkEngine mActivityNetworkEngine = null;

    private EditText mFilterEdit = null;

    private TextView mNoActivities;

    private EvenOddColoring mColorSetter = null;

    private ServiceProvider_DEPRECATED mServiceProvider = null;

    /**
     * Holds an activity whose download finished while the fragment was not resumed. onResume
     * selects it and then clears it.
     */
    private ActivityDescription mPendingSelection = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the provider is read back from the JSON written in onSaveInstanceState.
        // setServiceProvider also rebuilds the engine with the provider's URL.
        if (savedInstanceState != null) {
            setServiceProvider(Helpers.toObject(savedInstanceState.getString("selectActivity-serviceProvider"), ServiceProvider_DEPRECATED.class));
        }

        showProgressDialog();

        mActivityNetworkEngine.getActivityListForLocation(getServices().getLocationManager().getLastCoordinate(), new NetworkCallback<List<ActivityDescription>>() {
            @Override
            public void call(List<ActivityDescription> activities) {
                hideProgressDialog();

                // A result that arrives while the fragment is not resumed is still stored, so the
                // list shows it on resume. Only the error dialog needs the fragment resumed.
                if (hasError()) {
                    if (isResumed()) {
                        displayNoConnection(true);
                    }
                } else {
                    // A null result is treated as an empty list, so the "no activities" text is
                    // shown instead of a failure.
                    if (activities == null) {
                        activities = new ArrayList<>();
                    }
                    // Passing the current array gives toArray the element type. The adapter reads
                    // whatever array this leaves in mActivities.
                    mActivities = activities.toArray(mActivities);

                    mAdapter.notifyDataSetChanged();

                    // The empty-state text is hidden when at least one activity exists: 3 results
                    // give GONE, and 0 results give VISIBLE.
                    mNoActivities.setVisibility(mActivities.length > 0 ? View.GONE : View.VISIBLE);

                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes a selection that the download callback deferred. The field is cleared
        // afterwards so a later resume does not post the event again.
        if (mPendingSelection != null) {
            selectActivity(mPendingSelection);
            mPendingSelection = null;
        }
    }

    /**
     * Stores the provider and builds a new engine from the host activity's work context, pointed
     * at the provider's URL. The provider must be non-null and the fragment must be attached,
     * since both are dereferenced here.
     */
    public void setServiceProvider(ServiceProvider_DEPRECATED serviceProvider) {
        mServiceProvider = serviceProvider;

        mActivityNetworkEngine = new ActivityNetworkEngine(getHostActivity().getWorkContext());
        mActivityNetworkEngine.setUrl(serviceProvider.getUrl());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View root = inflater.inflate(R.layout.deprecated_fragment_select_server, container, false);
        assert root != null;

        initFilterBar(root);
        initNoActivities(root);

        // Runs after initFilterBar because that method assigns mFilterEdit. Restoring the text
        // puts the saved filter back into the field.
        if (savedInstanceState != null) {
            mFilterEdit.setText(savedInstanceState.getString("selectActivity-filter"));
        }

        updateTexts(root);

        deprecated_setupBackButton(root);

        // The list uses the shared adapter, whose rows need mInflater and mColorSetter; both are
        // set in this method.
        ListView list = (ListView) root.findViewById(R.id.filtered_list);
        list.setAdapter(mAdapter);

        setHeadingStyle(root);

        mColorSetter = new EvenOddColoring(getResources());

        return root;
    }

    @Override
    protected void updateTexts(View root) {
        updateText(root, R.id.component_heading, R.string.select_activity_heading);

        EditText filterEdit = (EditText) root.findViewById(R.id.filtered_input);
        filterEdit.setHint(R.string.general_filter);
    }

    private void setHeadingStyle(View root) {
        root.findViewById(R.id.component_heading_container).setBackgroundColor(Theme_DEPRECATED.defaultTheme().getColor(1));
        ((ImageView) root.findViewById(R.id.component_heading_sub_image)).setImageResource(R.drawable.activities_headericon);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The provider is saved as JSON so onCreate can rebuild the engine after recreation. The
        // filter text is restored in onCreateView.
        outState.putString("selectActivity-serviceProvider", Helpers.toJSON(mServiceProvider));
        outState.putString("selectActivity-filter", mFilterEdit.getText().toString());
    }

    private void initFilterBar(View root) {
        mFilterEdit = (EditText) root.findViewById(R.id.filtered_input);
        // Text typed into the field drives the adapter's filtered results through its
        // setFilteredData.
        DEPRECATED_AdapterFilter.attachToEditText(mFilterEdit, mAdapter);
        new InputMethodCloser(root, mFilterEdit);
    }

    private void initNoActivities(View root) {
        mNoActivities = (TextView) root.findViewById(R.id.filtered_missing);
        mNoActivities.setText(R.string.my_activities_no_ongoing);
    }

    /**
     * Shows the progress dialog, then fetches the full description of the tapped activity through
     * the provider's engine and the key backend.
     */
    private void downloadAndSelectActivity(ActivityDescription activity) {
        showProgressDialog();
        DEPRECATED_ActivityDescriptionDownloader.builderFor(activity).backend(mActivityNetworkEngine).keyBackend(getServices().getKeyBackend())
                .callback(new NetworkCallback<ActivityDescription>() {
                    @Override
                    public void call(ActivityDescription activity) {
                        hideProgressDialog();
                        // A failed download shows the no-connection dialog but keeps the user on
                        // the list, because pop is false.
                        if (hasError()) {
                            displayNoConnection(false);
                        } else if (isResumed()) {
                            selectActivity(activity);
                        } else {
                            // Selected on resume, when the back stack can be changed again.
                            mPendingSelection = activity;
                        }
                    }
                }).build().download();
    }

    /**
     * Posts the chosen description to the default event bus first, and only then removes this
     * fragment from the host.
     */
    private void selectActivity(ActivityDescription activity) {
        EventBus.getDefault().post(new DEPRECATED_DescriptionSelectedEvent(activity));
        getHostActivity().popFragment(this);
    }

    private void showDescriptionView(ActivityDescription activity) {
        DescriptionFragment fragment = getHostActivity().pushFragment(DescriptionFragment.class);
        fragment.setMode(DescriptionFragment.Mode.ACTIVITY);
        fragment.setDescriptive(activity);
        fragment.setKeyRequirement(activity);
    }

    /**
     * Only one progress dialog exists at a time, so a second call while one is shown does nothing.
     * The dialog is not cancelable and stays until hideProgressDialog runs in a callback.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.newInstance(R.string.general_loading);
            mProgressDialog.setCancelable(false);
            getHostActivity().pushDialog(mProgressDialog);
        }
    }

    /**
     * Does nothing when no dialog is shown. Clearing the field lets the next showProgressDialog
     * push a new dialog.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Shows the dialog only while resumed. When pop is true, as after a failed list load, the
     * dialog's callback also removes this fragment.
     */
    private void displayNoConnection(final boolean pop) {
        if (isResumed()) {
            getHostActivity().pushDialog(NoConnectionDialog.dialog(new CallbackBlock.P0() {
                @Override
                public void call() {
                    if (pop) {
                        getHostActivity().popFragment(DEPRECATED_SelectActivityFragment.this);
                    }
                }
            }, null));
        }
    }

    /**
     * Shows either the whole mActivities array or, once the filter has delivered results, the
     * filtered list in mResults.
     */
    private class ActivityAdapter extends BaseAdapter implements Filterable, DEPRECATED_AdapterFilter.FilteredAdapter<ActivityDescription> {
        /**
         * Null means no filter result yet, so every row comes straight from mActivities.
         */
        private List<ActivityDescription> mResults = null;

        @Override
        public int getCount() {
            return mResults == null ? mActivities.length : mResults.size();
        }

        @Override
        public Object getItem(int position) {
            return mResults == null ? mActivities[position] : mResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever the filter changes which rows are
            // shown.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Each inflated row keeps a ViewHolder in its tag, so the view lookups and the fixed
            // row image happen only on inflation, not on reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chooser_list_item, viewGroup, false);
                assert convertView != null;
                holder = new ViewHolder();
                holder.heading = (TextView) convertView.findViewById(R.id.chooser_list_item_heading);
                holder.description = (TextView) convertView.findViewById(R.id.chooser_list_item_body);
                holder.image = (ImageView) convertView.findViewById(R.id.chooser_list_item_image);
                holder.image.setImageResource(R.drawable.activities_headericon);
                holder.icon = (ImageView) convertView.findViewById(R.id.chooser_list_item_heading_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ActivityDescription activity = mResults == null ? mActivities[position] : mResults.get(position);

            // Every value below is set on each bind because a recycled row still carries the
            // previous item's values.
            holder.heading.setTextColor(Theme_DEPRECATED.defaultTheme().getColor(position));
            holder.image.setColorFilter(Theme_DEPRECATED.defaultTheme().getColor(position));
            holder.heading.setText(activity.getName());
            holder.description.setText(activity.getDescription());
            // A non-empty passcode shows the lock icon and takes precedence. Otherwise a non-empty
            // key expression shows key_ok or key_red, depending on whether the key manager's test
            // passes. With neither, the icon is hidden.
            if (activity.getPasscode() != null && activity.getPasscode().length() > 0) {
                holder.icon.setImageResource(R.drawable.lock);
                holder.icon.setVisibility(View.VISIBLE);
            } else if (activity.getRequiredKeyExpression() != null && activity.getRequiredKeyExpression().length() > 0) {
                if (getServices().getKeyManager().testExpression(activity.getRequiredKeyExpression()).getResult()) {
                    holder.icon.setImageResource(R.drawable.key_ok);
                } else {
                    holder.icon.setImageResource(R.drawable.key_red);
                }
                holder.icon.setVisibility(View.VISIBLE);

            } else {
                holder.icon.setVisibility(View.GONE);
            }

            final ActivityDescription selected = activity;
            // The listener is replaced on each bind, so a recycled row selects the item it shows
            // now. The keyboard is closed before the download starts.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodCloser.closeInput(mFilterEdit);
                    downloadAndSelectActivity(selected);
                }
            });

            mColorSetter.applyColor(position, convertView);
            return convertView;
        }

        /**
         * The filter calls this with the matching items, and the list redraws from them.
         */
        @Override
        public void setFilteredData(List<ActivityDescription> data) {
            mResults = data;
            notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            return null;
        }
    }

    private static class ViewHolder {
        TextView description;
        TextView heading;
        ImageView image;
        ImageView icon;
    }
}
