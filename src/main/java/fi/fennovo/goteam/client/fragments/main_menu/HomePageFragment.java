/*
 * The home page of the main menu. Its items are the theme's menu items, taken as they are with no
 * filtering, and each selection is dispatched by item type. Search and server-group links switch
 * the menu to page 1, web links open an external viewer, and activity links are resolved against
 * cached master info. QR scanning pushes a scanner fragment and registers this fragment for
 * events; the scan result arrives in onEvent, which returns to the main menu and resolves the code
 * through a master-info promise chain whose failures become dialogs. On resume it can also show a
 * GPS warning.
 */
package fi.fennovo.goteam.client.fragments.main_menu;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.dialogs.CheckboxDialog;
import fi.fennovo.goteam.client.dialogs.NoConnectionDialog;
import fi.fennovo.goteam.client.dialogs.SimpleDialog;
import fi.fennovo.goteam.client.events.QRCodeScannedEvent;
import fi.fennovo.goteam.client.fragments.QRCodeScannerFragment;
import fi.fennovo.goteam.client.models.backend.activity.ActivityDescription;
import fi.fennovo.goteam.client.models.backend.master.ActivityServer;
import fi.fennovo.goteam.client.models.backend.master.MasterInfo;
import fi.fennovo.goteam.client.models.backend.master.ServerGroup;
import fi.fennovo.goteam.client.models.backend.theme.ThemeMenuItem;
import fi.fennovo.goteam.client.models.runtime.SelectActivityQRCode;
import fi.fennovo.goteam.client.network.NetworkError;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.utilities.Promise;

import java.util.List;

public class HomePageFragment extends MainMenuPageFragment<ThemeMenuItem> {
    /**
     * Static, so the GPS warning is shown at most once per process, however many instances of this
     * page are created.
     */
    private static boolean gpsDialogShown = false;

    public HomePageFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();

        Helpers.registerEvents(this, false);

        // The warning needs all three conditions: it has not been shown in this process, the user
        // has not opted out, and device GPS is off.
        if (!gpsDialogShown && !(Preferences.doNotShowNoGpsDialog()) &&
                !getServices().getLocationManager().isDeviceGpsEnabled()) {
            gpsDialogShown = true;
            getHostActivity().pushDialog(CheckboxDialog.dialogWithTitle(R.string.gps_signal_not_found,
                    getString(R.string.gps_signal_info, getString(R.string.app_name)),
                    R.string.warning_dialog_checkbox, R.string.general_ok, new CallbackBlock<CheckboxDialog>() {
                @Override
                public void call(CheckboxDialog dialog) {
                    // The opt-out is saved only when the box is checked. If it is left unchecked,
                    // the warning can appear again after the process restarts.
                    if (dialog.isChecked()) {
                        Preferences.setDoNotShowNoGpsDialog(true);
                    }
                }
            }));
        }
    }

    @Override
    public Promise fetchItems() {
        // The items are already held by the theme, so the promise is resolved at once.
        return Promise.resolve(getTheme().getMenuItems());
    }

    @Override
    protected List<ThemeMenuItem> filterItems(List<ThemeMenuItem> items, String filter) {
        // We don't filter this page.
        return items;
    }

    @Override
    public Promise imageDataForItem(ThemeMenuItem item) {
        return Promise.resolve(getServices().getThemeManager().imageDataForUrl(item.getImageUrl()));
    }

    @Override
    protected void setupThemeForCell(View cell, ThemeMenuItem item) {
        setBackgroundColorForView(cell.findViewById(R.id.main_menu_grid_item), item.getBackgroundColor());

        TextView textView = (TextView) cell.findViewById(R.id.main_menu_grid_item_text);
        textView.setTextColor(parseColor(item.getTextColor()));
    }

    @Override
    protected String textForItem(ThemeMenuItem item) {
        // Explicit item text wins. Otherwise the text comes from the type, and types without a
        // built-in label (web, activity and server-group links) show an empty string.
        if (item.getText() != null)
            return item.getText();
        else if (item.getType() ==  ThemeMenuItem.Type.SearchActivity)
            return getMainMenu().getString(R.string.main_menu_search_activities);
        else if (item.getType() ==  ThemeMenuItem.Type.ScanQrCode)
            return getMainMenu().getString(R.string.main_menu_scan_join_code);
        else
            return "";
    }

    @Override
    protected void itemSelected(ThemeMenuItem item) {
        switch (item.getType()) {
            case SearchActivity:
                getMainMenu().setPage(1);
                break;

            case ScanQrCode:
                showQrCodeScanner();
                break;

            case WebLink: {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(item.getUrl()));
                startActivity(myIntent);
                break;
            }

            case ActivityLink:
                // Each lookup step must succeed: a missing id, server, activity or server group
                // ends the selection without showing anything or reporting an error.
                if (item.getActivityId() != null && item.getActivityServerId() != null) {
                    MasterInfo masterInfo = getServices().getMasterManager().getCachedMasterInfo();

                    ActivityServer server = masterInfo.activityServerById(item.getActivityServerId());
                    if (server != null) {
                        ActivityDescription activity = server.activityById(item.getActivityId());
                        if (activity != null) {
                            ServerGroup serverGroup = masterInfo.serverGroupForServer(server);
                            if (serverGroup != null) {
                                getMainMenu().showActivity(activity, server, serverGroup);
                            }
                        }
                    }
                }

                break;

            case ServerGroupLink:
                if (item.getServerGroupId() != null) {
                    MasterInfo masterInfo = getServices().getMasterManager().getCachedMasterInfo();
                    ServerGroup serverGroup = masterInfo.serverGroupById(item.getServerGroupId());

                    if (serverGroup != null) {
                        // The page is switched before the group is shown, the same page index that
                        // SearchActivity uses.
                        getMainMenu().setPage(1);
                        getMainMenu().showServerGroup(serverGroup);
                    }
                }

                break;
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        reload();
    }

    public void onEvent(QRCodeScannedEvent e) {
        // A null result from parseQRCode means the content was not a recognized activity code. The
        // scanner is closed in both cases, before any dialog is shown.
        SelectActivityQRCode qrCode = SelectActivityQRCode.parseQRCode(e.getObject());
        hideQrCodeScanner();
        if (qrCode != null) {
            showActivityUsingQrCode(qrCode);
        } else {
            showInvalidQrCodeDialog();
        }
    }

    private void showQrCodeScanner() {
        getHostActivity().pushFragment(QRCodeScannerFragment.class);
        Helpers.registerEvents(this, true);
    }

    private void hideQrCodeScanner() {
        // Pops the scanner and anything else above the main menu.
        getHostActivity().popFragmentsUntil(MainMenuFragment.class);
    }

    private void showActivityUsingQrCode(final SelectActivityQRCode qrCode) {
        // The progress dialog is hidden in the error callback when the chain fails.
        getMainMenu().showProgressDialog();

        // Try to locate the activity from the master manager.
        getServices().getMasterManager().getMasterInfo().then(new Promise.Callback<MasterInfo>() {
            @Override
            public Object run(MasterInfo masterInfo) {
                ActivityDescription activity = qrCode.findActivityFromInfo(masterInfo);
                if (activity != null) {
                    // We have activity from QR code, try to find which activity server it is from and
                    // which server group...
                    ActivityServer server = masterInfo.activityServerForQrCode(qrCode);
                    if (!server.canClientJoin()) {
                        // String rejection values such as this one skip the remaining steps and
                        // reach the error callback, which treats them as an invalid code.
                        return Promise.reject("CannotJoinServer");
                    }
                    ServerGroup serverGroup = masterInfo.serverGroupForServer(server);

                    // Show the activity.
                    return getMainMenu().showActivity(activity, server, serverGroup);
                } else {
                    // Couldn't locate activity.
                    return Promise.reject("NoServerFound");
                }
            }
        }).error(new Promise.Callback() {
            @Override
            public Object run(Object rejectValue) {
                getMainMenu().hideProgressDialog();
                handlerQRSelectError(rejectValue);
                return null;
            }
        });
    }

    private void handlerQRSelectError(Object rejectValue) {
        // A NetworkError with HTTP 404 is treated as an unknown code, and any other NetworkError
        // as a connectivity problem. For example, status 500 shows the no-connection dialog, while
        // 404 or a string reason shows the invalid-QR dialog.
        if (rejectValue instanceof NetworkError && ((NetworkError)rejectValue).getHttpStatusCode() != 404) {
            showNoConnectionDialog();
        } else {
            showInvalidQrCodeDialog();
        }
    }

    private void showNoConnectionDialog() {
        getHostActivity().pushDialog(NoConnectionDialog.dialog(null, getTheme().getMainColor()));
    }

    private void showInvalidQrCodeDialog() {
        getHostActivity().pushDialog(new SimpleDialog.Builder()
                .text(R.string.new_activity_invalid_qr)
                .buttonColor(getTheme().getMainColor())
                .build());
    }
}
