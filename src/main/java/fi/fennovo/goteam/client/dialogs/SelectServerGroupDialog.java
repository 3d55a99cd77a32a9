/*
 * Shows a full-screen list of server groups sorted by distance from a given coordinate, highlights
 * the selected one and hands a tapped group to a callback. The group list and the selected id
 * survive recreation through saved instance state, with the list stored as JSON. They are restored
 * in onCreateView before the theme is derived from the selected group. A tap updates the selected
 * id, repaints the highlight and calls the callback without closing the dialog; only cancel closes
 * it.
 */
package fi.fennovo.goteam.client.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.themes.ITheme;
import fi.fennovo.goteam.client.themes.ThemeMix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectServerGroupDialog extends FullScreenDialog {

    private static final String SERVER_GROUPS_KEY = "serverGroups";
    private static final String SELECTED_SERVER_GROUP_ID_KEY = "selectedServerGroupId";

    private List<ServerGroup> serverGroups = new ArrayList<>();
    /**
     * Starts at 0 until set; selectedServerGroup returns null while no group has this id.
     */
    private long selectedServerGroupId;

    private CallbackBlock<ServerGroup> serverGroupSelectedCallback;

    private ITheme theme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_dialog_select_server_group, container, false);

        assert (root != null);

        // Restores state before the theme is built, because the theme depends on the selected
        // group.
        if (savedInstanceState != null) {
            loadInstanceState(savedInstanceState);
        }

        theme = createTheme();

        setupHeader(root);
        setupCancelButton(root);
        setupListView(root);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as JSON text in the bundle; loadInstanceState parses it back into ServerGroup
        // objects.
        outState.putString(SERVER_GROUPS_KEY, Helpers.toJSON(serverGroups));
        outState.putLong(SELECTED_SERVER_GROUP_ID_KEY, selectedServerGroupId);
    }

    private void loadInstanceState(Bundle savedInstanceState) {
        // The restored list comes from Arrays.asList and is fixed-size; setServerGroups replaces
        // it with a new ArrayList instead of changing it.
        serverGroups = Arrays.asList(Helpers.toObjectList(savedInstanceState.getString(SERVER_GROUPS_KEY), ServerGroup.class));
        selectedServerGroupId = savedInstanceState.getLong(SELECTED_SERVER_GROUP_ID_KEY);
    }

    private ITheme createTheme() {
        // The theme comes from the selected group, which may be null when no id matches, and is
        // rebuilt on each view creation.
        return ThemeMix.themeForServerGroup(selectedServerGroup(), getServices().getThemeManager(), getServices().getMasterManager());
    }

    private void setupHeader(View root) {
        TextView headerTextView = (TextView) root.findViewById(R.id.view_dialog_select_server_group_header);
        headerTextView.setText(getString(R.string.main_menu_select_service_provider).toUpperCase());
        setBackgroundColorForView(headerTextView, theme.getMainColor());
    }

    private void setupCancelButton(View root) {
        Button button = (Button) root.findViewById(R.id.view_dialog_select_server_group_cancel_button);
        button.setTextColor(parseColor(theme.getMainColor()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void setupListView(View root) {
        ListView list = (ListView) root.findViewById(R.id.view_dialog_select_server_group_list);
        final BaseAdapter adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is stored before notifying, so getView repaints the newly chosen row as
                // highlighted.
                selectedServerGroupId = serverGroups.get(position).getId();
                adapter.notifyDataSetChanged();
                if (serverGroupSelectedCallback != null) {
                    serverGroupSelectedCallback.call(selectedServerGroup());
                }
            }
        });
    }

    public void setServerGroups(List<ServerGroup> serverGroups, final GeoCoordinate coord) {
        if (serverGroups != null) {
            // Copies the list before sorting so the caller's list order is left untouched.
            this.serverGroups = new ArrayList<>(serverGroups);
            Collections.sort(this.serverGroups, new Comparator<ServerGroup>() {
                @Override
                public int compare(ServerGroup sg1, ServerGroup sg2) {
                    // The initial -1 is always replaced by one of the branches below.
                    int op = -1; // Null coordinates go last...
                    // Groups with both coordinates come first, by ascending distance to coord,
                    // then groups missing either coordinate, by name. For example, A at distance
                    // 1, B at distance 5, and coordinate-less D and C sort as A, B, C, D.
                    if ((sg1.getLatitude() == null || sg1.getLongitude() == null) &&
                            (sg2.getLatitude() == null || sg2.getLongitude() == null)) {
                        op = sg1.getName().compareTo(sg2.getName());
                    } else if (sg1.getLatitude() == null || sg1.getLongitude() == null) {
                        op = 1;
                    } else if (sg2.getLatitude() == null || sg2.getLongitude() == null) {
                        op = -1;
                    } else {
                        GeoCoordinate pos1 = new GeoCoordinate(sg1.getLatitude(), sg1.getLongitude());
                        GeoCoordinate pos2 = new GeoCoordinate(sg2.getLatitude(), sg2.getLongitude());
                        double dist1 = pos1.calculateDistanceTo(coord);
                        double dist2 = pos2.calculateDistanceTo(coord);
                        if (dist1 == dist2) {
                            op = 0;
                        } else if (dist1 < dist2) {
                            op = -1;
                        } else {
                            op = 1;
                        }
                    }
                    return op;
                }
            });
        } else {
            // A null list clears the groups to an empty list.
            this.serverGroups = new ArrayList<>();
        }
    }

    /**
     * Controls which row is highlighted and which group the theme uses; set it before the view is
     * created for the theme to follow it.
     */
    public void setSelectedServerGroupId(long id) {
        this.selectedServerGroupId = id;
    }

    public void setServerGroupSelectedCallback(CallbackBlock<ServerGroup> serverGroupSelectedCallback) {
        this.serverGroupSelectedCallback = serverGroupSelectedCallback;
    }

    public ServerGroup selectedServerGroup() {
        for (ServerGroup serverGroup : serverGroups) {
            if (serverGroup.getId() == selectedServerGroupId) {
                return serverGroup;
            }
        }

        return null;
    }

    private class Adapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public Adapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return serverGroups.size();
        }

        @Override
        public Object getItem(int i) {
            return serverGroups.get(i);
        }

        @Override
        public long getItemId(int i) {
            return serverGroups.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_select_server_group, viewGroup, false);
            }

            ServerGroup serverGroup = serverGroups.get(i);

            TextView textView = (TextView) view.findViewById(R.id.list_item_select_server_group_text);
            textView.setText(serverGroup.getName());
            // Both branches set the color because rows are recycled and may still carry an old
            // highlight.
            if (serverGroup.getId() == selectedServerGroupId) {
                view.setBackgroundColor(getActivity().getResources().getColor(R.color.medium_gray_color));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }

    }

}
