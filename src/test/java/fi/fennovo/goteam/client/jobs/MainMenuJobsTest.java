/*
 * Robolectric tests that drive the whole app through the AppDriver rule, which holds the activity
 * controller and a stub GoTeam server, by clicking on-screen text and pumping the main looper
 * until expected text or state appears or a timeout runs out. They check start-up clean-up, the
 * caution and GPS dialogs, the main menu tabs, theme, tiles, search and group selection, QR and
 * link entry, and the download flow. Assertions read views, Preferences, stored files and the
 * intents the activity starts. The private helpers at the end find the main menu's pager pages
 * through the menu fragment's child fragment manager, pick out grid tiles by their text, and fake
 * touch gestures and camera frames.
 */
package fi.fennovo.goteam.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fi.brivevo.qrcodelib.view.ScannerView;
import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.App;
import fi.fennovo.goteam.client.AppDriver;
import fi.fennovo.goteam.client.MainActivity;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.fragments.main_menu.DownloadedActivityPageFragment;
import fi.fennovo.goteam.client.fragments.main_menu.HomePageFragment;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.client.fragments.main_menu.NewActivityPageFragment;
import fi.fennovo.goteam.client.persistence.FileManager;
import fi.fennovo.goteam.client.persistence.Preferences;
import fi.fennovo.goteam.stub.GoTeamServer;

/** Jobs A1-A12, B1-B12: start-up, the main menu, choosing and downloading activities. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own driver
     * and the rule wraps each test.
     */
    @Rule
    public final AppDriver driver;

    /**
     * Built in the constructor so the final rule field is set once per instance, before JUnit
     * applies the rule.
     */
    public MainMenuJobsTest() throws Exception {
        driver = new AppDriver();
    }

    /** An older version's files in the external files directory, there before the app first starts. */
    public static class OldInstallApp extends App {
        /**
         * Plants a leftover file before the app's own start-up runs, so the start-up clean-up has
         * something to remove.
         */
        @Override
        public void onCreate() {
            try {
                // The file must exist before super.onCreate(); swapping these lines would let the
                // clean-up run first and leave the file behind.
                new File(FileManager.getExternalStorageDir(this), "old.dat").createNewFile();
            } catch (Exception e) {
                // Turns a failure to plant the file into a start-up error, so the test cannot pass
                // just because the file never existed.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /**
     * Robolectric creates OldInstallApp before the test body runs, so its onCreate, and the
     * clean-up inside super.onCreate(), has already happened.
     */
    @Test
    @Config(application = OldInstallApp.class)
    public void firstStartRemovesOldFiles() throws Exception {
        // The planted file is gone, the clean-up is recorded under "preBrandingDataRemoved" in the
        // "goteam.prefs" preferences, and the key database is marked as needing a new sync.
        assertFalse(new File(FileManager.getExternalStorageDir(RuntimeEnvironment.getApplication()), "old.dat").exists());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("goteam.prefs", Context.MODE_PRIVATE).getBoolean("preBrandingDataRemoved", false));
        assertFalse(Preferences.isKeyDatabaseSynchronized());
    }

    @Test
    public void cautionDialogNotShownAgainWhenAsked() throws Exception {
        // The first launch must show the caution dialog, waiting up to 20000 ms for its checkbox
        // text.
        driver.launch();
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.warning_dialog_checkbox), 20000));
        // Ticking the checkbox before pressing the button is what should keep the dialog from
        // coming back.
        driver.click(AppDriver.string(R.string.warning_dialog_checkbox));
        driver.click(AppDriver.string(R.string.warning_dialog_button_text));
        assertTrue(driver.pumpUntil(this::mainMenuUp, 20000));
        // Tears the first activity down completely so the next launch is a fresh start that only
        // shares the saved preferences.
        driver.controller.pause().stop().destroy();

        driver.launch();
        assertTrue(driver.pumpUntil(() -> {
            // The check runs inside the predicate on every pump round, so the dialog must never
            // appear at any point while the menu comes up, not just be gone at the end.
            assertNull(AppDriver.findText(AppDriver.string(R.string.warning_dialog_button_text)));
            return mainMenuUp();
        }, 20000));
    }

    @Test
    public void gpsOffWarningIsShownAndCanBeSilenced() throws Exception {
        // Once per process: classes outlive the app between tests here.
        ReflectionHelpers.setStaticField(HomePageFragment.class, "gpsDialogShown", false);
        // The GPS provider is switched off through the location manager's shadow before launch, so
        // the home page finds it off when it starts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        driver.launchToMainMenu();
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.gps_signal_not_found), 5000));
        driver.click(AppDriver.string(R.string.warning_dialog_checkbox));
        driver.click(AppDriver.string(R.string.general_ok));
        // Ticking the checkbox and pressing OK must store the "do not show" choice.
        assertTrue(Preferences.doNotShowNoGpsDialog());
    }

    @Test
    public void mainMenuShowsTabsInTheGroupThemeOverTheAppTheme() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        // The first five texts on screen are the tab titles, in pager order, so Home is page 0 and
        // Downloaded is page 3.
        assertEquals(Arrays.asList("Home", "New", "Ongoing", "Downloaded", "Finished"), AppDriver.texts().subList(0, 5));
        // Colours and pictures from the group's theme 8, tiles from the app's theme 7.
        assertEquals(Color.parseColor("#0072c6"), ((ColorDrawable) activity.findViewById(R.id.main_menu_tabs).getBackground()).getColor());
        // The same blue as the tabs, with alpha 0xcc, so the bottom bar is partly see-through.
        assertEquals(0xcc0072c6, ((ColorDrawable) activity.findViewById(R.id.main_menu_bottom_bar).getBackground()).getColor());
        for (int image : new int[] {R.id.main_menu_header_logo, R.id.main_menu_header_background, R.id.main_menu_background}) {
            // The cast also fails if the view holds any drawable other than a bitmap, so each of
            // the three images must be a picture from the theme.
            assertTrue(((BitmapDrawable) ((ImageView) activity.findViewById(image)).getDrawable()).getBitmap() != null);
        }
        assertTrue(AppDriver.findText("Find an activity") != null);
    }

    @Test
    public void backKeyGoesHomeThenCloses() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        // Downloaded is the fourth tab, index 3.
        driver.click(AppDriver.string(R.string.main_menu_tab_downloaded));
        assertEquals(3, currentPage());
        // The first back press from another tab returns to Home without finishing; only a back
        // press on Home finishes the activity.
        pressBack();
        assertEquals(0, currentPage());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeTilesSearchLinkToAnActivityAGroupAndTheWeb() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        // The search tile switches the pager to the New page, index 1.
        driver.click("Find an activity");
        assertEquals(1, currentPage());

        driver.click(AppDriver.string(R.string.main_menu_tab_home));
        // A tile for a single activity opens that activity's description; cancel returns to Home.
        driver.tap(tile(HomePageFragment.class, "Helsinki City Rally"));
        assertTrue(descriptionShown("Helsinki City Rally"));
        driver.click(AppDriver.string(R.string.general_cancel));

        // A group tile opens the group's details on the New page, with the Choose button and the
        // group text.
        driver.click("About Helsinki");
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.select_details_choose), 10000));
        assertEquals(1, currentPage());
        assertTrue(AppDriver.findText("Activities in Helsinki.") != null);
        driver.click(AppDriver.string(R.string.general_cancel));

        driver.click(AppDriver.string(R.string.main_menu_tab_home));
        // The link tile lies below the visible part of Home, so it is scrolled into view first.
        driver.scrollToText("Visitor information");
        driver.click("Visitor information");
        // The app hands the link to another app, so the test reads the ACTION_VIEW intent it
        // started; the URL is the stub server's base plus the file path.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(driver.server.baseUrl() + "/files/info.html", web.getDataString());
    }

    @Test
    public void bottomBarOpensTheWebAndSettingsWhereTheLanguageChanges() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.main_menu_bottom_bar_item_container);
        // In the bottom bar, child 1 opens the info page in a browser and child 0 opens the
        // settings.
        driver.tap(bar.getChildAt(1));
        assertEquals(driver.server.baseUrl() + "/files/info.html", shadowOf(activity).getNextStartedActivity().getDataString());

        driver.tap(bar.getChildAt(0));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.settings_heading), 5000));
        ViewGroup languages = null;
        // Looks for the languages row among the visible views; if several views matched, the last
        // one would win.
        for (View v : AppDriver.visibleViews()) if (v.getId() == R.id.settings_languages) languages = (ViewGroup) v;
        // Child 1 of the row is Finnish; the tabs must be renamed at once, with no English
        // "Downloaded" left.
        driver.tap(languages.getChildAt(1));
        assertEquals("fi", Preferences.getLanguage());
        assertTrue(AppDriver.findText("Uudet") != null);
        assertTrue(AppDriver.findText("Ladatut") != null);
        assertNull(AppDriver.findText("Downloaded"));
    }

    @Test
    public void newTabListsActivitiesInRangeZonesFirstWithLockAndKeyIcons() throws Exception {
        driver.launchToMainMenu();
        chooseHarbourClub();
        // Without a fix the island sprint (discovery range 300 m) is out of range; zones sort first.
        assertEquals(Arrays.asList("Fortress Key Quest", "Lighthouse Walk"), tileNames());
        // iconOf returns the drawable resource id, so the key zone shows the red key and the
        // passcode-protected activity shows the lock.
        assertEquals(R.drawable.key_red, iconOf("Fortress Key Quest"));
        assertEquals(R.drawable.lock, iconOf("Lighthouse Walk"));

        // After moving to 60.1465, 24.9885 and refreshing, the sprint comes into range and is
        // placed first, ahead of the zone.
        driver.moveTo(60.1465, 24.9885);
        pullToRefresh();
        assertTrue(driver.pumpUntilText("Suomenlinna Sprint", 10000));
        assertEquals(Arrays.asList("Suomenlinna Sprint", "Fortress Key Quest", "Lighthouse Walk"), tileNames());
    }

    @Test
    public void newTabsTwoTilesStayCentredWhenTheDeviceIsTurned() throws Exception {
        driver.launchToMainMenu();
        chooseHarbourClub();
        assertEquals(2, tileNames().size());
        // Adding the "land" qualifier and sending a configuration change recreates the activity in
        // landscape; visible() brings it back on screen.
        RuntimeEnvironment.setQualifiers("+land");
        driver.controller.configurationChange();
        driver.controller.visible();
        // The recreated page reloads its list, so the test waits until the two tiles are back.
        assertTrue(driver.pumpUntil(() -> tileNames().size() == 2, 10000));
        GridView grid = pageGrid(NewActivityPageFragment.class);
        View tile = grid.getChildAt(0);
        // The row is centred on the grid's landscape height, not on the height saved in portrait.
        assertEquals(grid.getHeight() / 2.0, (tile.getTop() + tile.getBottom()) / 2.0, 5);
    }

    @Test
    public void searchFiltersTheListByName() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        chooseHarbourClub();
        // The header shows because the chosen group is not listed in the app.
        driver.tap(activity.findViewById(R.id.view_search_header_button));
        ((TextView) activity.findViewById(R.id.view_search_header_text)).setText("KEY");
        // Gives the filter 300 ms to run after the text changes.
        driver.pump(300);
        // "KEY" in capitals still matches "Fortress Key Quest", so the filter ignores case.
        assertEquals(Arrays.asList("Fortress Key Quest"), tileNames());
        ((TextView) activity.findViewById(R.id.view_search_header_text)).setText("");
        driver.pump(300);
        // Clearing the text brings back both tiles.
        assertEquals(2, tileNames().size());
    }

    @Test
    public void pullToRefreshWithoutConnectionSaysSo() throws Exception {
        driver.launchToMainMenu();
        driver.click(AppDriver.string(R.string.main_menu_tab_new_activity));
        assertTrue(driver.pumpUntil(() -> !tileNames().isEmpty(), 10000));
        // getCount is the adapter's full count, recorded before the failed refresh so the list can
        // be checked afterwards.
        int listed = pageGrid(NewActivityPageFragment.class).getCount();
        GoTeamServer server = AppDriver.server();
        // The port is kept so the stub comes back at the same address the app already uses.
        int port = server.getPort();
        server.stop();
        try {
            pullToRefresh();
            assertTrue(driver.pumpUntilText(AppDriver.string(R.string.general_no_connection), 10000));
        } finally {
            // The finally block restarts the stub even if the wait fails, so the rest of the test
            // still has a server.
            server.start(port);
        }
        driver.click(AppDriver.string(R.string.general_ok));
        // A refresh that fails must leave the current list as it was.
        assertEquals(listed, pageGrid(NewActivityPageFragment.class).getCount());
    }

    @Test
    public void serverGroupIsChosenOnlyWithItsPasscode() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        openHarbourClub();
        // "anchor" is a wrong passcode; the selected server group must stay 1.
        driver.type("anchor");
        driver.click(AppDriver.string(R.string.select_details_choose));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.general_wrong_password), 5000));
        driver.click(AppDriver.string(R.string.general_ok));
        assertEquals(Long.valueOf(1), Preferences.getSelectedServerGroupId());

        // "harbour" is the right passcode: the group id becomes 2 and the header shows the group's
        // name.
        driver.type("harbour");
        driver.click(AppDriver.string(R.string.select_details_choose));
        assertTrue(driver.pumpUntilText("Lighthouse Walk", 10000));
        assertEquals(Long.valueOf(2), Preferences.getSelectedServerGroupId());
        assertEquals("Harbour Club", ((TextView) activity.findViewById(R.id.view_search_header_selector_value_text)).getText().toString());

        // Back to the listed group through the header's selector.
        driver.tap(activity.findViewById(R.id.view_search_header_selector));
        driver.click("Helsinki");
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.select_details_choose), 10000));
        driver.click(AppDriver.string(R.string.select_details_choose));
        // The predicate waits until the list has reloaded for Helsinki, that is, it is not empty
        // and has no Harbour Club tile.
        assertTrue(driver.pumpUntil(() -> !tileNames().isEmpty() && !tileNames().contains("Lighthouse Walk"), 10000));
        assertEquals(Long.valueOf(1), Preferences.getSelectedServerGroupId());
    }

    @Test
    public void descriptionShowsKeyRequirementAndRefusesAWrongPasscode() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        chooseHarbourClub();
        driver.click("Fortress Key Quest");
        assertTrue(descriptionShown("Fortress Key Quest"));
        String keyText = ((TextView) activity.findViewById(R.id.fragment_description_key_info_text)).getText().toString();
        // The key text is passed as the failure message so a mismatch shows the text that was
        // actually displayed.
        assertTrue(keyText, keyText.startsWith(AppDriver.string(R.string.key_requirement_header_negative_or)) && keyText.contains("1 x Museum pass"));
        // Choose stays disabled because the required key is missing.
        assertFalse(activity.findViewById(R.id.fragment_description_choose).isEnabled());
        driver.click(AppDriver.string(R.string.general_cancel));

        driver.click("Lighthouse Walk");
        assertTrue(descriptionShown("Lighthouse Walk"));
        // "candle" is a wrong passcode, so the download is refused.
        driver.type("candle");
        driver.click(AppDriver.string(R.string.general_download));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.general_wrong_password), 5000));
    }

    @Test
    public void scannedQrCodeOpensItsActivityOrSaysItIsInvalid() throws Exception {
        driver.launchToMainMenu();
        // The server part is the group id.
        scan("cityrally,1");
        assertTrue(descriptionShown("Helsinki City Rally"));
        // Leaves the description and lets the screen settle before the next scan.
        driver.activity().onBackPressed();
        driver.pump(500);

        // A code with no server part after the comma is reported as invalid.
        scan("cityrally");
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.new_activity_invalid_qr), 10000));
    }

    @Test
    public void goteamLinkOpensTheActivityOnColdAndWarmStart() throws Exception {
        // The link goes straight to MainActivity, the way a browser would deliver it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("goteam://museumtrail,1"))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // The activity is built from the link instead of with driver.launch(), so the link arrives
        // on a cold start; the caution dialog still comes first and the description only shows
        // after it is dismissed.
        driver.controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.warning_dialog_button_text), 20000));
        driver.click(AppDriver.string(R.string.warning_dialog_button_text));
        assertTrue(descriptionShown("Töölö Museum Trail"));
        driver.click(AppDriver.string(R.string.general_cancel));

        // newIntent delivers a second link to the running activity, which is the warm-start path.
        driver.controller.newIntent(new Intent(link).setData(Uri.parse("goteam://cityrally,1")));
        assertTrue(descriptionShown("Helsinki City Rally"));
    }

    @Test
    public void downloadCanBeCancelledAndStartedNow() throws Exception {
        driver.launchToMainMenu();
        openFromNewTab("Töölö Museum Trail");
        // A 2000 ms server delay keeps the download running long enough for the cancel tap to land
        // in the middle of it.
        driver.server.setDownloadDelay(2000);
        try {
            driver.click(AppDriver.string(R.string.general_download));
            driver.tap(driver.activity().findViewById(R.id.download_cancel));
            assertTrue(descriptionShown("Töölö Museum Trail"));
            // Waits in real time past the delay so the held-back response reaches the app, and the
            // pump then lets it handle it; the cancelled download must not act on it.
            Thread.sleep(2500);
            driver.pump(500);
        } finally {
            // The delay is reset even on failure, so the second download below runs at full speed.
            driver.server.setDownloadDelay(0);
        }
        // Nothing was saved: a second download is not refused as done already.

        driver.click(AppDriver.string(R.string.general_download));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.download_activity_complete), 20000));
        // "Start now" goes from the finished download straight to the screen that asks for a name.
        driver.click(AppDriver.string(R.string.download_start_now));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.new_activity_name), 10000));
    }

    @Test
    public void cancelAfterTheFilesHaveArrivedReturnsToTheDescription() throws Exception {
        driver.launchToMainMenu();
        openFromNewTab("Helsinki City Rally");
        driver.click(AppDriver.string(R.string.general_download));
        final ProgressBar total = (ProgressBar) driver.activity().findViewById(R.id.download_progress_primary);
        final ProgressBar item = (ProgressBar) driver.activity().findViewById(R.id.download_progress_secondary);
        // All files are in; the item bar now follows the de-duplication and the map tiles.
        assertTrue(driver.pumpUntil(() -> total.getProgress() == 100 && item.getProgress() < 100, 20000));
        driver.tap(driver.activity().findViewById(R.id.download_cancel));
        // A predicate that never holds just pumps for the full 3000 ms; the result is ignored on
        // purpose.
        driver.pumpUntil(() -> false, 3000);
        assertTrue(descriptionShown("Helsinki City Rally"));
    }

    @Test
    public void downloadFinishedWhilePausedIsShownAsReady() throws Exception {
        driver.launchToMainMenu();
        openFromNewTab("Töölö Museum Trail");
        // Reads the same external directory the app writes to, so the test can see when the
        // activity has been saved.
        final FileManager files = new FileManager(FileManager.getExternalStorageDir(driver.activity()));
        // A 1000 ms delay gives time to pause the activity before the download answers.
        driver.server.setDownloadDelay(1000);
        try {
            driver.click(AppDriver.string(R.string.general_download));
            driver.controller.pause();
            // The activity is saved just before the download reports back.
            assertTrue(driver.pumpUntil(() -> ActionTrack.loadDescriptorForActivityWithId(1002, files) != null, 20000));
            // The extra pump lets the download's report reach the paused screen.
            driver.pump(500);
        } finally {
            driver.server.setDownloadDelay(0);
        }
        // On resume, the finished download must show as complete and not as a lost connection.
        driver.controller.resume();
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.download_activity_complete), 10000));
        assertNull(AppDriver.findText(AppDriver.string(R.string.general_no_connection)));
    }

    @Test
    public void savedActivityIsListedOpenedAndRemoved() throws Exception {
        driver.launchToMainMenu();
        openFromNewTab("Töölö Museum Trail");
        driver.click(AppDriver.string(R.string.general_download));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.download_later), 20000));
        // "Later" keeps the downloaded activity and returns to the main menu.
        driver.click(AppDriver.string(R.string.download_later));

        // A downloaded activity that has not been started is neither ongoing nor finished, so both
        // of those tabs show their empty texts.
        driver.click(AppDriver.string(R.string.main_menu_tab_ongoing));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.my_activities_no_ongoing), 5000));
        driver.click(AppDriver.string(R.string.main_menu_tab_finished));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.my_activities_no_finished), 5000));
        driver.click(AppDriver.string(R.string.main_menu_tab_downloaded));
        // getChildCount counts the tiles that are laid out, so the test waits until the single
        // tile is drawn.
        assertTrue(driver.pumpUntil(() -> pageGrid(DownloadedActivityPageFragment.class).getChildCount() == 1, 5000));
        driver.tap(tile(DownloadedActivityPageFragment.class, "Töölö Museum Trail"));
        // The Join button shows that the opened description is for an activity already on the
        // device.
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.select_details_join), 5000));
        driver.click(AppDriver.string(R.string.general_cancel));

        View cell = tile(DownloadedActivityPageFragment.class, "Töölö Museum Trail");
        GridView grid = (GridView) cell.getParent();
        // Calls the grid's long-click listener directly with the tile's adapter position, as a
        // long press would.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, grid.getPositionForView(cell), 0);
        driver.pump(300);
        driver.click(AppDriver.string(R.string.my_activities_remove_confirm));
        // After the removal is confirmed, the Downloaded tab shows its empty text.
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.my_activities_no_downloaded), 5000));
    }

    private boolean mainMenuUp() {
        // The menu is up only when the main slot holds the menu fragment and the splash fragment
        // has been removed.
        return driver.activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MainMenuFragment
                && driver.activity().getSupportFragmentManager().findFragmentById(R.id.splash_fragment) == null;
    }

    private int currentPage() {
        // The pager's current index uses the tab order Home 0, New 1, Ongoing 2, Downloaded 3,
        // Finished 4.
        return ((ViewPager) driver.activity().findViewById(R.id.main_menu_pager)).getCurrentItem();
    }

    private void pressBack() {
        // Both the down and the up events are sent, as a real key press would; the pump then lets
        // the result settle.
        driver.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        driver.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        driver.pump(500);
    }

    /** Home's tile for the unlisted Harbour Club opens its description. */
    private void openHarbourClub() throws Exception {
        driver.scrollToText("Harbour Club");
        driver.click("Harbour Club");
        // On failure the error lists every text on screen, to show where the flow stopped.
        if (!driver.pumpUntilText(AppDriver.string(R.string.select_details_choose), 10000)) throw new AssertionError(AppDriver.texts());
    }

    /** With its passcode; the New tab then lists its activities. */
    private void chooseHarbourClub() throws Exception {
        openHarbourClub();
        driver.type("harbour");
        driver.click(AppDriver.string(R.string.select_details_choose));
        // Waiting for a Harbour Club activity name confirms that the New tab has reloaded for the
        // chosen group.
        if (!driver.pumpUntilText("Lighthouse Walk", 10000)) throw new AssertionError(AppDriver.texts());
    }

    private void openFromNewTab(final String name) throws Exception {
        driver.click(AppDriver.string(R.string.main_menu_tab_new_activity));
        // scrollToText runs again on every pump round because the New list loads asynchronously; a
        // non-null result means the tile was found.
        if (!driver.pumpUntil(() -> driver.scrollToText(name) != null, 10000)) throw new AssertionError(AppDriver.texts());
        driver.click(name);
        if (!descriptionShown(name)) throw new AssertionError(AppDriver.texts());
    }

    /** Waits for the description screen of the activity (its header shows the name in capitals). */
    private boolean descriptionShown(final String name) throws Exception {
        // True once a visible header reads the name in capitals, using the default locale, and the
        // Download button is on screen; false after 10000 ms.
        return driver.pumpUntil(() -> {
            for (View v : AppDriver.visibleViews()) {
                if (v.getId() == R.id.component_header_text && ((TextView) v).getText().toString().equals(name.toUpperCase())
                        && AppDriver.findText(AppDriver.string(R.string.general_download)) != null) return true;
            }
            return false;
        }, 10000);
    }

    private GridView pageGrid(Class<?> pageClass) {
        // Pages are child fragments of the menu fragment, so they are found through its child
        // fragment manager.
        MainMenuFragment menu = (MainMenuFragment) driver.activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        for (Fragment page : menu.getChildFragmentManager().getFragments()) {
            if (pageClass.isInstance(page)) return (GridView) page.getView().findViewById(R.id.main_menu_page_grid);
        }
        // Thrown when no child fragment of that class exists.
        throw new AssertionError("no page " + pageClass);
    }

    /** The names on the New tab's tiles, in order. */
    private List<String> tileNames() {
        // Uses the grid's child views, so only tiles that are laid out are counted, unlike the
        // adapter count read with getCount.
        GridView grid = pageGrid(NewActivityPageFragment.class);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.main_menu_grid_item_text)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first laid-out tile whose text equals the name exactly; throws if there is none.
     */
    private View tile(Class<?> pageClass, String name) {
        GridView grid = pageGrid(pageClass);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.main_menu_grid_item_text)).getText().toString())) return cell;
        }
        throw new AssertionError("no tile " + name);
    }

    private int iconOf(String name) {
        View cell = tile(NewActivityPageFragment.class, name);
        // A hidden icon container returns 0; otherwise the result is the resource id the icon
        // drawable was created from.
        if (cell.findViewById(R.id.main_menu_grid_item_icon_container).getVisibility() != View.VISIBLE) return 0;
        return shadowOf(((ImageView) cell.findViewById(R.id.main_menu_grid_item_icon)).getDrawable()).getCreatedFromResId();
    }

    /** A finger pulling the New tab's list down. */
    private void pullToRefresh() throws Exception {
        // The grid's parent is expected to be the SwipeRefreshLayout; a different parent would
        // make the cast fail.
        View grid = pageGrid(NewActivityPageFragment.class);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid.getParent();
        long time = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The finger goes down at y 10, moves in seven steps from y 50 to y 650, 100 px and 100 ms
        // apart, and lifts at y 650 at 700 ms, which is enough distance to pass the trigger.
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 650; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, 650, 0));
        // isRefreshing confirms the gesture itself was accepted before the listener is called by
        // hand.
        assertTrue(swipe.isRefreshing());
        // The layout starts the refresh when its spinner's animation ends, which Robolectric does not report.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        driver.pump(300);
    }

    /** Opens Home's scanner and shows the camera a QR code holding the text. */
    private void scan(String code) throws Exception {
        driver.click(AppDriver.string(R.string.main_menu_tab_home));
        driver.click("Scan a QR code");
        ScannerView scanner = null;
        // Finds the scanner view on screen; if several matched, the last one would be used.
        for (View v : AppDriver.visibleViews()) if (v instanceof ScannerView) scanner = (ScannerView) v;
        // The camera is a private field of the scanner, read by reflection so its shadow can feed
        // it frames.
        Field field = ScannerView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn as a square 20 px smaller than the preview height, so a 10 px margin
        // keeps it inside the frame. For example, a 640x480 preview gets a 460 px code covering
        // pixels 10 to 469.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height - 20, size.height - 20);
        // A YUV 4:2:0 frame holds width times height luma bytes plus half as many chroma bytes;
        // for 640x480 that is 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A luma value of 255 makes the whole picture white.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Each dark module becomes 0 in the luma plane, shifted 10 px right and down; the
                // row stride is the preview width.
                if (matrix.get(x, y)) frame[(y + 10) * size.width + x + 10] = 0;
            }
        }
        // Delivers the frame through the camera shadow's preview callback, as the camera itself
        // would.
        shadowOf(camera).invokePreviewCallback(frame);
        driver.pump(300);
    }
}
