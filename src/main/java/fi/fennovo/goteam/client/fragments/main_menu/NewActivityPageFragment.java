/*
 * Lists the running activities of the server group saved in Preferences and offers them in the
 * main-menu grid. fetchItems reads master info, keeps activities that are visible in the mobile
 * app and within discovery range of the last location, and sorts them by distance. The search
 * header filters by name and opens a server group dialog. Choosing a group has the main menu show
 * that group, then refreshes the header label and reloads. Cell images come from the image cache,
 * or from a default image chosen by list position, and the icon reflects passcode and key
 * requirements.
 */
package fi.fennovo.goteam.client.fragments.main_menu;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.SelectServerGroupDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.models.backend.GeoCoordinate;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.DefaultImages;
import fi.fennovo.goteam.client.utilities.Promise;
import fi.fennovo.goteam.client.views.MainMenuSearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *  Displays the running activities of the selected server group.
 * */
public class NewActivityPageFragment extends MainMenuPageFragment<ActivityDescription> {

    private MainMenuSearchView headerView;

    @Override
    protected Promise fetchItems() {
        return getServices().getMasterManager().getMasterInfo().then(new Promise.Callback<MasterInfo>() {
            @Override
            public Object run(MasterInfo info) {
                // Master info served from cache during a pull refresh counts as lost connection,
                // and only then is the dialog shown.
                if (info.getIsFromCache()) {
                    SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
                    if (swipeLayout != null && swipeLayout.isRefreshing()) {
                        getHostActivity().pushDialog(new SimpleDialog.Builder()
                                .text(R.string.general_no_connection)
                                .buttonColor(getTheme().getMainColor())
                                .build());
                    }
                }
                List<ActivityDescription> activities = new ArrayList<>();
                // The group is looked up by the id saved in Preferences, so changing the selection
                // changes what the next fetch lists.
                ServerGroup group = info.serverGroupById(Preferences.getSelectedServerGroupId());
                final GeoCoordinate coord = getServices().getLocationManager().getLastCoordinate();

                for (ActivityServer activityServer : group.getActivityServers()) {
                    for (ActivityDescription activity : activityServer.getRunningActivities()) {
                        // A negative discovery range lists the activity everywhere. Otherwise it
                        // needs a zone, and the last coordinate must lie inside the zone or within
                        // range of it. For example, range 500 and distance 300 is kept, while an
                        // activity with range 500 and no zone is dropped.
                        if (activity.getDiscoveryRange() < 0 || (activity.getZone() != null && (activity.getZone().containsCoordinate(coord) || activity.getZone().calculateDistanceFrom(coord) <= activity.getDiscoveryRange()))) {
                            if (activity.getVisibleInMobileApp()) {
                                // The server is attached here because imageDataForItem and
                                // itemSelected read it from the activity later.
                                activity.setActivityServer(activityServer);
                                activities.add(activity);
                            }
                        }
                    }
                }

                // Activities with a zone come first, in ascending distance from the coordinate;
                // those without a zone follow, ordered by lower-case name.
                Collections.sort(activities, new Comparator<ActivityDescription>() {
                    @Override
                    public int compare(ActivityDescription o1, ActivityDescription o2) {
                        if (o1.getZone() == null && o2.getZone() == null)
                            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                        else if (o1.getZone() == null) return 1;
                        else if (o2.getZone() == null) return -1;
                        else {
                            double distance1 = o1.getZone().calculateDistanceFrom(coord);
                            double distance2 = o2.getZone().calculateDistanceFrom(coord);

                            // Equal distances compare as 0, and Collections.sort is stable, so
                            // such activities keep their fetch order.
                            return distance1 == distance2 ? 0 : distance1 < distance2 ? -1 : 1;
                        }
                    }
                });

                return activities;
            }
        });
    }

    @Override
    protected List<ActivityDescription> filterItems(List<ActivityDescription> items, String filter) {
        List<ActivityDescription> newItems = new ArrayList<>();
        for (ActivityDescription activityDescription : items) {
            // The match is a case-insensitive substring test; activities with a null name never
            // match.
            if (activityDescription.getName() != null && activityDescription.getName().toLowerCase().contains(filter.toLowerCase()))
                newItems.add(activityDescription);
        }
        return newItems;
    }

    @Override
    protected Promise imageDataForItem(ActivityDescription item) {
        Promise promise;
        // Without a picture id or a server, the default image is picked by the item's index in the
        // filtered list, which is -1 if it is absent.
        if (item.getDescriptionPictureId() != null && item.getActivityServer() != null) {
            promise = getServices().getImageCache().getDataForActivityServer(item.getDescriptionPictureId(), item.getActivityServer());
        } else {
            Context context = getMainMenu().getHostActivity().getContext();
            byte[] imageData = DefaultImages.defaultImageDataForActivity(context, getIndexOfItem(item));
            promise = Promise.resolve(imageData);
        }
        return promise;
    }

    @Override
    protected boolean isRefreshingEnabled() {
        return true;
    }

    @Override
    protected int iconResIdForItem(ActivityDescription item) {
        // A passcode takes precedence over a key expression. The key icon is the "ok" one when the
        // key manager's test result is true, and the red one otherwise.
        if (item.getPasscode() != null && item.getPasscode().length() > 0)
            return R.drawable.lock;
        else if (item.getRequiredKeyExpression() != null && item.getRequiredKeyExpression().length() > 0) {
            return getServices().getKeyManager().testExpression(item.getRequiredKeyExpression()).getResult() ? R.drawable.key_ok : R.drawable.key_red;
        }
        return 0;
    }

    @Override
    protected String textForItem(ActivityDescription item) {
        return item.getName();
    }

    @Override
    protected void itemSelected(ActivityDescription item) {
        MasterInfo masterInfo = getServices().getMasterManager().getCachedMasterInfo();
        ActivityServer server = item.getActivityServer();
        ServerGroup serverGroup = masterInfo.serverGroupForServer(server);

        // The activity opens only when a server was attached during the fetch.
        if (item.getActivityServer() != null) {
            getMainMenu().showActivity(item, server, serverGroup);
        }
    }

    @Override
    protected boolean itemsEqual(ActivityDescription item1, ActivityDescription item2) {
        // getView uses this to decide whether a recycled cell keeps its image; here items match by
        // their id instead of by object identity.
        return item1.getId() == item2.getId();
    }

    /**
     * @return View used as a header for this control. This should
     * always return a view.
     */
    @Override
    protected View headerView(LayoutInflater inflater) {
        // Stored in a field so that updateHeader can refresh the selector label later.
        headerView = new MainMenuSearchView(getMainMenu().getActivity());

        headerView.setSelectStateEnabled(true);
        headerView.setState(MainMenuSearchView.State.Select);

        headerView.setTextChangedListener(new CallbackBlock<String>() {
            @Override
            public void call(String text) {
                // Each text change refilters the stored list through setFilter.
                setFilter(text);
            }
        });

        headerView.setSelectorClicked(new CallbackBlock.P0() {
            @Override
            public void call() {
                showServerGroupSelectionDialog();
            }
        });

        updateHeader();

        return headerView;
    }

    @Override
    protected void updateTexts(View root) {
        super.updateTexts(root);

        updateHeader();
    }

    @Override
    protected boolean showHeaderView() {
        MasterInfo masterInfo = getServices().getMasterManager().getCachedMasterInfo();
        // The header shows when there are more than 10 items, when the selected group is not
        // visible in the app, or when more than one group is visible.
        if (getTotalItemCount() > 10 || !masterInfo.serverGroupById(Preferences.getSelectedServerGroupId()).getVisibleInMobileApp())
            return true;
        return moreThanOneVisibleServerGroup(masterInfo);
    }

    private void showServerGroupSelectionDialog() {

        List<ServerGroup> serverGroups = getServices().getMasterManager().getCachedMasterInfo().getMobileApp().getServerGroups();
        final SelectServerGroupDialog dialog = new SelectServerGroupDialog();

        // Only groups visible in the mobile app are offered in the dialog.
        List<ServerGroup> visibleServerGroups = new ArrayList<>();
        for(ServerGroup serverGroup : serverGroups) {
            if (serverGroup.getVisibleInMobileApp())
                visibleServerGroups.add(serverGroup);
        }

        dialog.setServerGroups(visibleServerGroups, getServices().getLocationManager().getLastCoordinate());
        dialog.setSelectedServerGroupId(Preferences.getSelectedServerGroupId());
        dialog.setServerGroupSelectedCallback(new CallbackBlock<ServerGroup>() {
            @Override
            public void call(ServerGroup serverGroup) {
                serverGroupSelected(dialog, serverGroup);
            }
        });
        getHostActivity().pushDialog(dialog);
    }


    @Override
    protected void setupTheme() {
        super.setupTheme();

        // A theme change also reloads; if a fetch is pending, that fetch is reused.
        reload();

        updateHeader();
    }

    private void serverGroupSelected(final SelectServerGroupDialog selectionDialog, ServerGroup serverGroup) {
        // Once the main menu has switched groups, the dialog is dismissed, the header label
        // updated and the list reloaded. The reload promise is returned so the chain continues
        // from it.
        getMainMenu().showServerGroup(serverGroup).then(new Promise.Callback() {
            @Override
            public Object run(Object value) {
                selectionDialog.dismiss();

                updateHeader();

                return reload();
            }
        });
    }

    private void updateHeader() {
        if (headerView != null) {
            MasterInfo masterInfo = getServices().getMasterManager().getCachedMasterInfo();
            ServerGroup serverGroup = masterInfo.serverGroupById(Preferences.getSelectedServerGroupId());
            headerView.setSelectorValue(serverGroup.getName());
            headerView.setSelectorTitle(getMainMenu().getString(R.string.select_server_heading));
        }
    }

    @Override
    protected void onShow() {
        // The preference is set before the dialog opens, so it opens automatically at most once,
        // and only when more than one group is visible.
        if (!Preferences.doNotShowServiceProviderList()) {
            MasterInfo masterInfo = getServices().getMasterManager().getCachedMasterInfo();
            if (moreThanOneVisibleServerGroup(masterInfo)) {
                Preferences.setDoNotShowServiceProviderList(true);
                showServerGroupSelectionDialog();
            }
        }
    }

    private boolean moreThanOneVisibleServerGroup(MasterInfo masterInfo) {
        int count = 0;
        for (ServerGroup serverGroup : masterInfo.getMobileApp().getServerGroups()) {
            if (serverGroup.getVisibleInMobileApp())
                ++count;

            // Returns as soon as a second visible group is counted.
            if (count > 1) {
                return true;
            }
        }
        return false;
    }
}
