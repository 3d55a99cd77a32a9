/*
 * Lists the service providers that the master backend returns for the device's last known
 * coordinate and lets the user filter them by text. When a provider is tapped, the fragment either
 * explains why it can't be joined or downloads it. A downloaded provider without a description is
 * posted on the event bus and this fragment is removed; a provider with a description opens a
 * DescriptionFragment instead. onCreate builds the engine and starts the list request. That
 * request and the item downloads share one progress dialog, which onPause also closes. The adapter
 * shows mServiceProviders unless its filter has delivered a narrower list.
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

import fi.fennovo.goteam.client.Log;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.NoConnectionDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.DEPRECATED_DescriptionSelectedEvent;
import fi.fennovo.goteam.client.models.backend.Theme_DEPRECATED;
import fi.fennovo.goteam.client.models.backend.master.ServiceProvider_DEPRECATED;
import fi.fennovo.goteam.client.network.DEPRECATED_ServiceProviderDownloader;
import fi.fennovo.goteam.client.network.NetworkCallback;
import fi.fennovo.goteam.client.network.engines.DEPRECATED_MasterNetworkEngine;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.DEPRECATED_AdapterFilter;
import fi.fennovo.goteam.client.utilities.EvenOddColoring;
import fi.fennovo.goteam.client.views.InputMethodCloser;
import fi.fennovo.goteam.client.views.ProgressDialog;

import java.util.List;

public class DEPRECATED_SelectServiceProviderFragment extends BaseFragment {

    /**
     * Replaced by each successful list load. It starts empty, so the adapter reports zero rows
     * before the first result.
     */
    private ServiceProvider_DEPRECATED[] mServiceProviders = new ServiceProvider_DEPRECATED[0];

    private LayoutInflater mInflater = null;

    private ProgressDialog mProgressDialog = null;

    private ServerAdapter mAdapter = new ServerAdapter();

    private DEPRECATED_MasterNetworkEngine mEngine = null;

    private EditText mFilterEdit = null;

    private EvenOddColoring mColorSetter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showProgressDialog();

        // Built before the list request and kept for the provider downloads that taps on the list
        // start later.
        mEngine = new DEPRECATED_MasterNetworkEngine(getHostActivity().getWorkContext());
        mEngine.getServiceProviderListForLocation(getServices().getLocationManager().getLastCoordinate(), new NetworkCallback<List<ServiceProvider_DEPRECATED>>() {
            @Override
            public void call(List<ServiceProvider_DEPRECATED> providers) {
                hideProgressDialog();

                // A result that arrives while the fragment is not resumed is still stored, so the
                // list shows it on resume. Only the error dialog needs the fragment resumed.
                if (hasError()) {
                    if (isResumed()) {
                        displayNoConnection(true);
                    }
                } else {
                    // Passing the current array gives toArray its element type. The adapter then
                    // redraws from the new contents.
                    mServiceProviders = providers.toArray(mServiceProviders);

                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View root = inflater.inflate(R.layout.deprecated_fragment_select_server, container, false);
        assert root != null;

        // updateTexts finds the filter field on its own, so it can run before initFilterBar.
        // Restoring the saved filter text has to wait until initFilterBar has assigned
        // mFilterEdit.
        updateTexts(root);
        initFilterBar(root);

        deprecated_setupBackButton(root);

        if (savedInstanceState != null) {
            mFilterEdit.setText(savedInstanceState.getString("selectServer-filter"));
        }

        ListView list = (ListView) root.findViewById(R.id.filtered_list);
        list.setAdapter(mAdapter);

        setHeadingStyle(root);

        mColorSetter = new EvenOddColoring(getResources());

        return root;
    }

    @Override
    protected void updateTexts(View root) {
        updateText(root, R.id.component_heading, R.string.select_server_heading);

        EditText filterEdit = (EditText) root.findViewById(R.id.filtered_input);
        filterEdit.setHint(R.string.general_filter);
    }

    private void setHeadingStyle(View root) {

        root.findViewById(R.id.component_heading_container).setBackgroundColor(Theme_DEPRECATED.defaultTheme().getMainColor());
        ((ImageView) root.findViewById(R.id.component_heading_sub_image)).setImageResource(R.drawable.serviceprovider_headericon);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the filter text is saved, because onCreate requests the list again.
        outState.putString("selectServer-filter", mFilterEdit.getText().toString());
    }

    /**
     * Closes the loading dialog when the fragment pauses. A callback that fires later finds the
     * field null and skips the dismiss.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideProgressDialog();
    }

    /**
     * With pop true, as after a failed list load, the dialog's callback also removes this
     * fragment. With pop false the user stays on the list.
     */
    private void displayNoConnection(final boolean pop) {
        // When the fragment is not resumed, the failure is only logged, and neither the dialog nor
        // the pop happens.
        if (!isResumed()) {
            Log.e("GoTeam", "Missing error message and fragment transaction.");
            return;
        }

        getHostActivity().pushDialog(NoConnectionDialog.dialog(new CallbackBlock.P0() {
            @Override
            public void call() {
                if (pop) {
                    getHostActivity().popFragment(DEPRECATED_SelectServiceProviderFragment.this);
                }
            }
        }, null));
    }

    private void initFilterBar(View root) {
        mFilterEdit = (EditText) root.findViewById(R.id.filtered_input);
        DEPRECATED_AdapterFilter.attachToEditText(mFilterEdit, mAdapter);
        new InputMethodCloser(root, mFilterEdit);
    }

    /**
     * Fetches the provider in full through the master engine. On success, selectServiceProvider
     * decides whether to post it or show its description. On failure the list stays, with a
     * no-connection dialog on top.
     */
    private void downloadAndSelectServiceProvider(ServiceProvider_DEPRECATED serviceProvider) {
        showProgressDialog();
        DEPRECATED_ServiceProviderDownloader.builderFor(serviceProvider).backend(mEngine).callback(new NetworkCallback<ServiceProvider_DEPRECATED>() {
            @Override
            public void call(ServiceProvider_DEPRECATED serviceProvider) {
                hideProgressDialog();
                if (hasError()) {
                    displayNoConnection(false);
                } else {
                    selectServiceProvider(serviceProvider);
                }
            }
        }).build().download();
    }

    private void selectServiceProvider(ServiceProvider_DEPRECATED serviceProvider) {
        if (!serviceProvider.hasDescription()) {
            // No description to show, so select it right away.
            EventBus.getDefault().post(new DEPRECATED_DescriptionSelectedEvent(serviceProvider));
            getHostActivity().popFragment(this);
        } else {
            showDescriptionView(serviceProvider);
        }
    }

    /**
     * Opens the description screen in SERVER_GROUP mode. In this case this method does not post
     * the event or pop this fragment.
     */
    private void showDescriptionView(ServiceProvider_DEPRECATED serviceProvider) {
        DescriptionFragment fragment = getHostActivity().pushFragment(DescriptionFragment.class);
        fragment.setMode(DescriptionFragment.Mode.SERVER_GROUP);
        fragment.setDescriptive(serviceProvider);
    }

    /**
     * At most one dialog is kept, so repeated calls while it is shown do nothing. The user can't
     * cancel it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.newInstance(R.string.general_loading);
            mProgressDialog.setCancelable(false);
            getHostActivity().pushDialog(mProgressDialog);
        }
    }

    /**
     * Dismisses the dialog and clears the field, so the next showProgressDialog creates a fresh
     * one.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Rows come from mServiceProviders, or from mResults once the filter has delivered them. A tap
     * checks whether the client can join before downloading.
     */
    private class ServerAdapter extends BaseAdapter implements Filterable, DEPRECATED_AdapterFilter.FilteredAdapter<ServiceProvider_DEPRECATED> {

        /**
         * Null until the filter delivers results; while null, every row comes from
         * mServiceProviders.
         */
        private List<ServiceProvider_DEPRECATED> mResults = null;

        private DEPRECATED_AdapterFilter<ServiceProvider_DEPRECATED> mFilter = null;

        @Override
        public int getCount() {
            return mResults == null ? mServiceProviders.length : mResults.size();
        }

        @Override
        public Object getItem(int position) {
            return mResults == null ? mServiceProviders[position] : mResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they shift whenever the filtered rows change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Each inflated row keeps its ViewHolder in its tag. The provider image is set once
            // here, since it is the same for every row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chooser_list_item, viewGroup, false);
                assert convertView != null;
                holder = new ViewHolder();
                holder.heading = (TextView) convertView.findViewById(R.id.chooser_list_item_heading);
                holder.description = (TextView) convertView.findViewById(R.id.chooser_list_item_body);
                holder.image = (ImageView) convertView.findViewById(R.id.chooser_list_item_image);
                holder.image.setImageResource(R.drawable.serviceprovider_headericon);
                holder.icon = (ImageView) convertView.findViewById(R.id.chooser_list_item_heading_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ServiceProvider_DEPRECATED server = mResults == null ? mServiceProviders[position] : mResults.get(position);

            // Every per-item value is set on each bind because a recycled row still shows the
            // previous provider.
            holder.heading.setTextColor(Theme_DEPRECATED.defaultTheme().getColor(position));
            holder.image.setColorFilter(Theme_DEPRECATED.defaultTheme().getColor(position));
            holder.heading.setText(server.getName());
            holder.description.setText(server.getDescription());
            // Only a non-empty passcode shows the lock icon. Every other row hides the icon, so a
            // recycled row from a locked provider doesn't keep it.
            if (server.getPasscode() != null && server.getPasscode().length() > 0) {
                holder.icon.setImageResource(R.drawable.lock);
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            final ServiceProvider_DEPRECATED selected = server;
            // The listener is replaced on each bind, so it acts on the provider shown now. A
            // provider the client can't join gets an explanatory dialog instead of a download.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodCloser.closeInput(mFilterEdit);
                    if (!selected.canClientJoin()) {
                        showCantJoinDialogForServer(selected);
                    } else {
                        downloadAndSelectServiceProvider(selected);
                    }
                }
            });

            mColorSetter.applyColor(position, convertView);
            return convertView;
        }

        /**
         * Chooses the message by which side is too old. If the client is not new enough for the
         * server, the dialog shows the client-too-old text; otherwise it shows the server-too-old
         * text.
         */
        private void showCantJoinDialogForServer(ServiceProvider_DEPRECATED serviceProvider) {
            int text;
            if (!serviceProvider.isClientNewEnoughForServer()) {
                text = R.string.select_server_client_too_old;
            } else {
                text = R.string.select_server_server_too_old;
            }
            SimpleDialog dialog = new SimpleDialog.Builder().text(text).build();

            getHostActivity().pushDialog(dialog);
        }

        /**
         * The filter is built on the first request and given the provider array held at that
         * moment. Later calls return the same instance.
         */
        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new DEPRECATED_AdapterFilter<>(this);
                mFilter.setData(mServiceProviders);
            }
            return mFilter;
        }

        /**
         * The filter calls this with the matching providers, and the list redraws from them.
         */
        @Override
        public void setFilteredData(List<ServiceProvider_DEPRECATED> data) {
            mResults = data;
            notifyDataSetChanged();
        }

    }

    private static class ViewHolder {
        TextView description;
        TextView heading;
        ImageView image;
        ImageView icon;
    }
}
