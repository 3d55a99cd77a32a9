/*
 * Each test launches to the main menu, joins an activity through its dialogs, then checks both the
 * screen and the server's record: team list, name, clan, key counts and rank. Team counts are read
 * before launching, and joinedTeam waits for exactly one more, so teams that earlier tests left on
 * the shared server do not matter. The helpers tapId and text find views by id and fail with the
 * screen's texts when the id is not shown. Device and key state is seeded on the server before
 * launch.
 */
package fi.fennovo.goteam.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fi.fennovo.goteam.client.AppDriver.view;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import fi.fennovo.goteam.client.AppDriver;
import fi.fennovo.goteam.client.MainActivity;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.client.fragments.main_menu.OngoingActivityPageFragment;
import fi.fennovo.goteam.client.utilities.MD5;

/** Jobs C1-C5 and D25-D28: joining and starting an activity, the HUD, the overlay menu, exit, save and resume. */
@RunWith(RobolectricTestRunner.class)
public class JoinAndLeaveJobsTest {

    /** 1002: a named team, two clans. */
    private static final String MUSEUM = "Töölö Museum Trail";
    /** 1009: incognito, one clan, the start spends a Ferry ticket (key 290); a TEAM start route worth 10 points. */
    private static final String HARBOUR = "Harbour Walk";
    /**
     * The key id whose count the server keeps per holder.
     */
    private static final long FERRY_TICKET = 290;
    /**
     * The Blue Owls clan's key holder, queried with keyCount as a device id is.
     */
    private static final String BLUE_OWLS = "3d9b7f10-0032-4c2a-8e55-000000000032";
    /**
     * Set as the phone's device id; the server knows the device by its MD5.
     */
    private static final String IMEI = "356938035643809";

    @Rule
    public final AppDriver driver;

    public JoinAndLeaveJobsTest() throws Exception {
        driver = new AppDriver();
    }


    @Test
    public void startSpendsTheConfirmedKeyAndAnIncognitoTeamGetsANameAndTheOnlyClan() throws Exception {
        // Ticket and position are seeded before launch.
        String device = harbourDeviceWithTicket();
        int teams = driver.server.teamIds(1009).size();
        driver.launchToMainMenu();
        driver.downloadAndStart(HARBOUR);
        // The key dialog names the key the start will spend and how many are left.
        assertNotNull(AppDriver.findText("1 x Ferry ticket (1 left)"));

        tapId(R.id.dialog_simple_cancel);
        assertNull(AppDriver.findText(AppDriver.string(R.string.using_keys_dialog_title)));
        assertNull(view(R.id.activity_extender));
        // Cancel spends nothing: the dialog closes, the activity is not entered and the server
        // still counts one ticket.
        assertEquals(1, driver.server.keyCount(device, FERRY_TICKET));

        // Back on the download screen: Start now again, and this time OK.
        driver.click(AppDriver.string(R.string.download_start_now));
        tapId(R.id.dialog_simple_ok);
        // Incognito: no name dialog; one clan: no clan dialog.
        waitForActivityView();
        long team = joinedTeam(1009, teams);
        assertTrue(driver.server.teamName(team).startsWith("User"));
        // The activity has only this one clan, so it is set without asking.
        assertEquals(Long.valueOf(91), driver.server.teamClanId(team));
        // The spend reaches the server after the join, so the count is polled.
        assertTrue(driver.pumpUntil(() -> driver.server.keyCount(device, FERRY_TICKET) == 0, 10000));
        tapId(R.id.activity_extender);
        assertEquals(driver.server.teamName(team), text(R.id.over_menu_team_name));
        assertEquals("Harbour Crew", text(R.id.over_menu_info_clan_keys_header));
    }

    @Test
    public void namedTeamChoosesItsClanAndIsJoinedBeforeItsFirstRequest() throws Exception {
        int teams = driver.server.teamIds(1002).size();
        driver.launchToMainMenu();
        driver.downloadAndStart(MUSEUM);
        // OK with an empty name keeps the dialog open and joins nobody yet.
        tapId(R.id.dialog_ask_name_ok);
        assertNotNull(AppDriver.findText(AppDriver.string(R.string.ask_name_title)));
        assertEquals(teams, driver.server.teamIds(1002).size());

        driver.type("Team Nine");
        tapId(R.id.dialog_ask_name_ok);
        driver.click("Blue Owls");
        // Choosing a clan asks for confirmation before the team joins.
        assertNotNull(AppDriver.findText("Join team Blue Owls?"));
        tapId(R.id.dialog_simple_ok);
        waitForActivityView();
        // The team chooses where to begin: the activity has started.
        assertTrue(driver.pumpUntilText("Where do you want to begin?", 10000));
        long team = joinedTeam(1002, teams);
        assertEquals("Team Nine", driver.server.teamName(team));
        assertEquals(Long.valueOf(32), driver.server.teamClanId(team));
        // The first status update went out under the joined team and its answer came back.
        tapId(R.id.activity_extender);
        // The expected text is built from the server each time, e.g. rank 3 of 5 teams gives
        // "3/5".
        assertTrue(pumpUntilShows(R.id.over_menu_ranking, () -> driver.server.rank(team) + "/" + driver.server.teamIds(1002).size()));
    }

    @Test
    public void hudShowsPointsTimeRankAndDistance() throws Exception {
        harbourDeviceWithTicket();
        int teams = driver.server.teamIds(1009).size();
        driver.launchToMainMenu();
        driver.downloadAndStart(HARBOUR);
        tapId(R.id.dialog_simple_ok);
        waitForActivityView();
        long team = joinedTeam(1009, teams);
        assertTrue(driver.pumpUntilText("Ferry Pier", 10000));
        // The start route; per the HARBOUR notes it is worth 10 points.
        driver.click("Ferry Pier");
        driver.click("CONTINUE");
        assertEquals("10", text(R.id.activity_score_text));
        // Play time is wall-clock time.
        assertTrue(driver.pumpUntil(() -> text(R.id.activity_time_text).matches("00:00:0[1-9]"), 5000));

        // Ten fixes 22 m apart, northwards.
        for (int i = 1; i <= 10; i++) {
            driver.moveTo(60.165 + i * 0.0002, 24.954);
        }
        tapId(R.id.activity_extender);
        // Lets the overlay menu lay out before it is read.
        driver.pump(200);
        // The distance adds up smoothed positions, so it is some part of the 200 m walked.
        String distance = text(R.id.over_menu_distance);
        // Accepts only "N m" with 0 < N <= 200.
        assertTrue(distance, distance.matches("\\d+ m") && Integer.parseInt(distance.split(" ")[0]) > 0
                && Integer.parseInt(distance.split(" ")[0]) <= 200);
        assertTrue(pumpUntilShows(R.id.over_menu_ranking, () -> driver.server.rank(team) + "/" + driver.server.teamIds(1009).size()));
    }

    @Test
    public void menuShowsInfoAndSettingsPagesAndDismisses() throws Exception {
        startMuseum();
        tapId(R.id.activity_extender);
        assertEquals(MUSEUM, text(R.id.over_menu_info_activity_name));
        assertEquals("Team Nine", text(R.id.over_menu_info_my_keys_header));
        assertEquals("Blue Owls", text(R.id.over_menu_info_clan_keys_header));
        // The Owl badge is the clan's: each team that joins the Blue Owls adds one.
        assertTrue(pumpUntilShows(R.id.over_menu_info_clan_keys, () -> driver.server.keyCount(BLUE_OWLS, 205) + " x Owl badge"));

        // The Settings page replaces the Info page; Info brings it back.
        tapId(R.id.over_menu_settings);
        assertNotNull(view(R.id.settings_miles));
        assertNull(view(R.id.over_menu_info_activity_name));
        tapId(R.id.over_menu_info);
        assertEquals(MUSEUM, text(R.id.over_menu_info_activity_name));

        // Dismiss closes the overlay and the HUD's extender shows again.
        tapId(R.id.over_menu_dismiss);
        assertNull(view(R.id.over_menu_dismiss));
        assertNotNull(view(R.id.activity_extender));
    }

    @Test
    public void exitPageLeavesTheActivityOngoing() throws Exception {
        startMuseum();
        tapId(R.id.activity_extender);
        tapId(R.id.over_menu_exit);
        assertNotNull(AppDriver.findText(AppDriver.string(R.string.overlay_exit_question)));
        // No closes the overlay and keeps the activity running.
        tapId(R.id.overlay_exit_no);
        assertNull(view(R.id.over_menu_dismiss));
        assertNotNull(view(R.id.activity_extender));

        // Back with nothing to close opens the Exit page too.
        driver.activity().onBackPressed();
        driver.pump(200);
        tapId(R.id.overlay_exit_yes);
        // Yes leads to the main menu; both conditions are needed, since the HUD might still be
        // shown while the menu comes back.
        assertTrue(driver.pumpUntil(() -> mainMenu() != null && view(R.id.activity_extender) == null, 5000));
        driver.click(AppDriver.string(R.string.main_menu_tab_ongoing));
        assertNotNull(ongoingTile(MUSEUM));
    }

    @Test
    public void pausedActivityResumesFromOngoingWhereItWas() throws Exception {
        int teams = driver.server.teamIds(1002).size();
        startMuseum();
        // Progress made before leaving; GIVE UP shows that a task is open.
        driver.click("National Museum");
        driver.click("CONTINUE");
        assertNotNull(AppDriver.findText("GIVE UP"));

        // Home; then the system ends the app without destroying its screen, and the user opens it again.
        ActivityController<MainActivity> left = driver.controller.pause().stop();
        // As the window manager does for a stopped screen (Robolectric leaves it shown).
        left.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        try {
            // A second MainActivity comes up with its own splash and caution dialog.
            driver.launchToMainMenu();
            driver.click(AppDriver.string(R.string.main_menu_tab_ongoing));
            driver.tap(ongoingTile(MUSEUM));
            driver.click(AppDriver.string(R.string.general_continue));
            waitForActivityView();
            assertTrue(driver.pumpUntilText("GIVE UP", 5000));
            // Resumed where it was: the choice of where to begin is not asked again.
            assertNull(AppDriver.findText("Where do you want to begin?"));
            // Still one new team for this test: resuming does not join again.
            assertEquals(teams + 1, driver.server.teamIds(1002).size());
        } finally {
            left.destroy();
        }
    }

    /** This device holds a Ferry ticket on the key server and stands at the harbour; returns its device id. */
    private String harbourDeviceWithTicket() {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        // The server knows the device by the MD5 of its phone id, so the ticket is seeded under
        // that.
        String device = MD5.calculateMD5(IMEI);
        driver.server.setKeyCount(device, FERRY_TICKET, 1);
        // The harbour point that the HUD test then walks north from.
        driver.moveTo(60.165, 24.954);
        return device;
    }

    /** Team Nine of the Blue Owls, at the start of the Museum Trail. */
    private void startMuseum() throws Exception {
        driver.launchToMainMenu();
        driver.downloadAndStart(MUSEUM);
        driver.type("Team Nine");
        tapId(R.id.dialog_ask_name_ok);
        driver.click("Blue Owls");
        tapId(R.id.dialog_simple_ok);
        waitForActivityView();
        assertTrue(driver.pumpUntilText("Where do you want to begin?", 10000));
    }

    /** The team that the app joins to the activity, at its first request that needs one. */
    private long joinedTeam(long activityId, int teamsBefore) throws Exception {
        // The poll's result is not checked; the count assertion below then fails with the numbers.
        // The last id listed is taken as the team this test joined.
        driver.pumpUntil(() -> driver.server.teamIds(activityId).size() > teamsBefore, 10000);
        List<Long> ids = driver.server.teamIds(activityId);
        assertEquals(teamsBefore + 1, ids.size());
        return ids.get(ids.size() - 1);
    }

    private void waitForActivityView() throws Exception {
        assertTrue(driver.pumpUntil(() -> view(R.id.activity_extender) != null, 10000));
    }

    /** Pumps until the view shows the expected text, read afresh each time. */
    private boolean pumpUntilShows(int id, Callable<String> expected) throws Exception {
        // The expected text is rebuilt on every poll, because rank and team count can change while
        // the app reports.
        return driver.pumpUntil(() -> expected.call().equals(text(id)), 15000);
    }


    private static String text(int id) {
        View v = view(id);
        assertNotNull("no view " + id + " on screen: " + AppDriver.texts(), v);
        // Trimmed as AppDriver does; throws ClassCastException if the id belongs to a view that is
        // not a TextView.
        return ((TextView) v).getText().toString().trim();
    }

    private void tapId(int id) {
        View v = view(id);
        assertNotNull("no view " + id + " on screen: " + AppDriver.texts(), v);
        driver.tap(v);
    }

    private MainMenuFragment mainMenu() {
        Fragment f = driver.activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // Null while the main container holds anything other than the menu.
        return f instanceof MainMenuFragment ? (MainMenuFragment) f : null;
    }

    /** The activity's tile on the Ongoing tab. */
    private View ongoingTile(String name) {
        for (Fragment page : mainMenu().getChildFragmentManager().getFragments()) {
            if (page != null && page.getClass() == OngoingActivityPageFragment.class) {
                List<View> shown = AppDriver.visibleViews();
                for (View v : shown) {
                    // Only views inside the Ongoing page's own view count, so a tile of the same
                    // name on the New tab does not match. The match is exact and case-sensitive,
                    // unlike findText.
                    if (v instanceof TextView && name.equals(((TextView) v).getText().toString()) && isInside(v, page.getView())) return v;
                }
            }
        }
        throw new AssertionError("no " + name + " on the Ongoing tab: " + AppDriver.texts());
    }

    private static boolean isInside(View v, View root) {
        // The view itself counts. The walk ends at the first parent that is not a View, i.e. the
        // window's root holder.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (p == root) return true;
        }
        return false;
    }
}
