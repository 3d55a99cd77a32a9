/*
 * Drives the app end to end under Robolectric through the travel part of an activity: joining,
 * routing to a start by the server or offline, following the map or compass, arriving by GPS or QR
 * code, answering tasks, zone warnings, the finish area, and the server ending play or removing
 * the team. Every test goes through the AppDriver rule, which launches the app, sets location
 * fixes, plays the server and advances time with pump. The helpers below wrap it with awaits that
 * fail after 20 s and list the texts on screen. Both sensors must be registered before any launch,
 * and heading() feeds them so the compass can be checked through the guide arrow's matrix.
 */
package fi.fennovo.goteam.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fi.fennovo.goteam.client.AppDriver.view;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fi.fennovo.goteam.client.AppDriver;
import fi.fennovo.goteam.client.R;

/** Jobs D1-D11 and D18-D22 with E6-E8: starting, routing, travelling, arriving, zones, finishing and the server ending play. */
@RunWith(RobolectricTestRunner.class)
public class TravelJobsTest {

    /** 1010: GPS, two starts routed by the server; Kappeli (E of the team's start) and Swedish Theatre (W). */
    private static final String LAB = "Esplanade Trail";
    private static final String THEATRE = "Swedish Theatre";

    @Rule
    public final AppDriver driver;

    public TravelJobsTest() throws Exception {
        driver = new AppDriver();
    }

    /** Compass takes the sensors when the app starts. */
    @Before
    public void addSensors() {
        // Registered on Robolectric's shadow sensor manager, so getDefaultSensor in sense() finds
        // these two types and the app can listen to them once launched.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }


    @Test
    public void startAreaThenTheLaunchFlagThenTheCountdownStartsThePlayTimer() throws Exception {
        // A fix north of the start area first, so the join begins with the map to the start rather
        // than inside it.
        driver.launchToMainMenu();
        driver.moveTo(60.169, 24.946);
        long team = join("Helsinki City Rally", 1001);
        await(string(R.string.state_owts_map_to_start));
        driver.moveTo(60.1677, 24.946);
        await(string(R.string.view_waiting_launch_label));
        // Six seconds pass without the launch flag, and the waiting label must still be there, so
        // only the server flag below ends the wait.
        driver.pump(6000);
        assertNotNull(AppDriver.findText(string(R.string.view_waiting_launch_label)));

        driver.server.setLaunched(team, true);
        await("Climb the steps.");
        // About a second after the first task shows, 90 minutes less that second reads as 01:29
        // followed by the seconds.
        driver.pump(1100);
        // The personal limit of 90 minutes counts down.
        assertTrue(text(R.id.activity_time_text), text(R.id.activity_time_text).startsWith("01:29:"));
    }

    @Test
    public void noGpsGameStartsAtTheZoneCentreGivesUpByQrAndEndsWhenThePersonalTimeRunsOut() throws Exception {
        // No moveTo is made, so this game runs without any location fix.
        driver.launchToMainMenu();
        join("Kaisaniemi Night Trail", 1011);
        await(string(R.string.view_hint_scan));
        tapId(R.id.activity_map_compass);
        tapId(R.id.map_view_center);
        LatLng at = map().getCameraPosition().target;
        // With no fix, centring puts the camera on the zone's centre, 60.1745 / 24.9445, within
        // 0.0001 degrees.
        assertEquals(60.1745, at.latitude, 0.0001);
        assertEquals(24.9445, at.longitude, 0.0001);

        tapId(R.id.activity_map_compass);
        driver.click(string(R.string.view_hint_give_up));
        driver.click(string(R.string.general_ok));
        // The Glasshouse comes after the skipped gate, so its code is now the target's.
        scan("GT-1011-702");
        // Scanning the next gate's code counts as an arrival worth 5 points, the same reward the
        // lab's QR-free arrival gives.
        await(RuntimeEnvironment.getApplication().getString(R.string.state_oc_got_points_for_arriving, 5));

        // Play time is wall-clock time: 20 s from the start.
        assertTrue(driver.pumpUntilText(string(R.string.game_ended_without_fa), 40000));
        driver.click(string(R.string.general_ok));
        awaitView(R.id.view_activity_finished_list);
    }

    @Test
    public void serverRoutesToTheNearestStartWhoseHintShowsFirstThenTheMapAndTheGuide() throws Exception {
        // startLab joined from a fix west of Kappeli, so the server is expected to route to
        // Kappeli and its hint appears before the pie bar and map.
        startLab();
        assertNotNull(view(R.id.activity_pie_bar));
        driver.pump(3000);
        awaitView(R.id.map_view_zoom_in);

        tapId(R.id.activity_map_compass);
        // The compass button swaps the map out, so its zoom control is gone while the guide shows.
        assertNull(view(R.id.map_view_zoom_in));
        assertEquals("E", text(R.id.view_guide_heading_label));
        assertEquals("91 m", text(R.id.view_guide_distance));
        // Kappeli lies east; facing 90 degrees the arrow points straight up (0), and facing north
        // it turns 90 degrees clockwise toward the east, each within 3 degrees.
        heading(90);
        assertEquals(0, arrowAngle(), 3);
        heading(0);
        assertEquals(90, arrowAngle(), 3);
        tapId(R.id.activity_map_compass);
        assertNotNull(view(R.id.map_view_zoom_in));
    }

    @Test
    public void offlineRoutingTakesOverWhenTheServerCannotRoute() throws Exception {
        // The pattern matches any team id, so the first next-checkpoint request for activity 1010
        // answers HTTP 500 whatever id the server gives the new team.
        driver.server.failNext("/activity/resource/game/1010/team/\\d+/nextcheckpoint", 500);
        driver.launchToMainMenu();
        join(LAB, 1010);
        // Either start: the hint of Kappeli or the map to the theatre.
        assertTrue(driver.pumpUntil(() -> AppDriver.findText("Find the bandstand.") != null || view(R.id.map_view_zoom_in) != null, 20000));
    }

    @Test
    public void prioritizedLegRunsOutOfTimeThenTheNextStartIsPickedOnTheMap() throws Exception {
        toTheMapOfStarts();
        // Zoomed out so the theatre's marker is on screen at the place tapped.
        tapId(R.id.map_view_zoom_out);
        tapMap(60.1675, 24.943);
        // The first tap at the marker must not yet show the theatre's name; only the second one
        // does, and the selection button then routes the guide west.
        assertNull(AppDriver.findText(THEATRE));
        tapMap(60.1675, 24.943);
        await(THEATRE);
        driver.click(string(R.string.view_map_checkpoint_selection));
        tapId(R.id.activity_map_compass);
        assertEquals("W", text(R.id.view_guide_heading_label));
    }

    @Test
    public void mapZoomsCentresFollowsCyclesItsTypeAndShowsTeamsForAWhile() throws Exception {
        startLab();
        driver.pump(3000);
        awaitView(R.id.map_view_zoom_in);
        // Zoom-in stands below the top bar, where it can be tapped.
        assertTrue(screenY(R.id.map_view_zoom_in) >= screenY(R.id.activity_top_border) + view(R.id.activity_top_border).getHeight());
        float zoom = map().getCameraPosition().zoom;
        tapId(R.id.map_view_zoom_in);
        // Each zoom button changes the camera zoom by exactly one level, so in then out returns to
        // the start value.
        assertEquals(zoom + 1, map().getCameraPosition().zoom, 0.001);
        tapId(R.id.map_view_zoom_out);
        assertEquals(zoom, map().getCameraPosition().zoom, 0.001);

        driver.moveTo(60.168, 24.947);
        // A new fix alone does not move the camera; centring does, and after follow is on each
        // later fix moves the camera with it.
        assertFalse(new LatLng(60.168, 24.947).equals(map().getCameraPosition().target));
        tapId(R.id.map_view_center);
        assertEquals(new LatLng(60.168, 24.947), map().getCameraPosition().target);
        tapId(R.id.map_view_follow_team);
        driver.moveTo(60.1685, 24.9465);
        assertEquals(new LatLng(60.1685, 24.9465), map().getCameraPosition().target);

        List<Integer> types = new ArrayList<Integer>();
        // Five taps of the type button; by the GoogleMap constants the cycle runs satellite,
        // hybrid, terrain, none, normal.
        for (int i = 0; i < 5; i++) {
            tapId(R.id.map_change_type);
            types.add(map().getMapType());
        }
        assertEquals(Arrays.asList(2, 4, 3, 0, 1), types);

        tapId(R.id.map_view_teams);
        // Taken right after the tap, so the elapsed time measures how long the button stayed
        // disabled.
        long shown = SystemClock.uptimeMillis();
        assertFalse(view(R.id.map_view_teams).isEnabled());
        assertTrue(driver.pumpUntil(() -> view(R.id.map_view_teams).isEnabled(), 30000));
        // The other teams stay on the map for 8 s; a failed request would free the button at once.
        assertTrue(SystemClock.uptimeMillis() - shown >= 8000);
        // Leaving the map while they show keeps neither the teams nor the disabled button for good.
        tapId(R.id.map_view_teams);
        // A real second passes with the teams shown, then the activity is paused while ten
        // simulated seconds pass, longer than the 8 s display; after resume the button must come
        // back within 30 s.
        Thread.sleep(1000);
        driver.pump(100);
        driver.controller.pause();
        driver.pump(10000);
        driver.controller.resume();
        assertTrue(driver.pumpUntil(() -> view(R.id.map_view_teams).isEnabled(), 30000));
    }

    @Test
    public void walkingIntoAnotherStartAsksFirstThenThePasswordGuardsItsTaskThenTheTeamChooses() throws Exception {
        toTheMapOfStarts();
        // The question is not asked within 30 s of the last change of state.
        Thread.sleep(30000);
        // This fix is the theatre's spot, which is not the team's target, so the app asks before
        // going there.
        driver.moveTo(60.1675, 24.943);
        await(RuntimeEnvironment.getApplication().getString(R.string.state_owtc_goto_non_target_checkpoint, THEATRE));
        driver.click(string(R.string.general_ok));
        await(string(R.string.view_queue_description));
        // A wrong password brings an error dialog and leaves the input open for a second try, and
        // only the accepted one opens the task.
        driver.type("1234");
        tapId(R.id.view_queue_ok);
        await(string(R.string.general_wrong_password));
        driver.click(string(R.string.general_ok));
        driver.type("4321");
        tapId(R.id.view_queue_ok);
        awaitView(R.id.view_task_pass);

        tapId(R.id.view_task_pass);
        driver.click(string(R.string.general_ok));
        await("Choose your way.");
        // The way that needs a boat pass is listed but disabled, as the team holds no such pass
        // here.
        assertTrue(AppDriver.findText("Esplanade Park").isEnabled());
        assertFalse(AppDriver.findText("South Harbour (needs a boat pass)").isEnabled());
        driver.click("Esplanade Park");
        tapId(R.id.view_connection_continue);
        awaitView(R.id.map_view_zoom_in);
    }

    @Test
    public void museumQrCodesTheStartChoiceAnInvalidCodeArrivalPointsAndAnswerRouting() throws Exception {
        driver.launchToMainMenu();
        driver.moveTo(60.175, 24.93);
        // The third argument is the clan picked while joining.
        join("Töölö Museum Trail", 1002, "Red Foxes");
        await("Where do you want to begin?");
        driver.click("National Museum");
        tapId(R.id.view_connection_continue);

        // An unknown code first, then a pause so its message can close before the right code is
        // scanned.
        scan("GT-1002-999");
        await(string(R.string.invalid_checkpoint_selection_qr_message));
        driver.pump(5000);
        scan("GT-1002-301");
        String arrived = RuntimeEnvironment.getApplication().getString(R.string.state_oc_got_points_for_arriving, 5);
        await(arrived);
        await("The museum opened in 1916.");
        driver.click("It has a tower");
        tapId(R.id.view_task_submit);
        awaitView(R.id.view_feedback_continue);
        tapId(R.id.view_feedback_continue);
        // The first arrival's dialog closes.
        driver.pump(4000);
        // A right answer takes the 50-point way to the monument, not the way to the park.
        scan("GT-1002-303");
        await(arrived);
        // The invalid-code message must not come back, which shows the monument's code was taken
        // as the target.
        assertNull(AppDriver.findText(string(R.string.invalid_checkpoint_selection_qr_message)));
    }

    @Test
    public void forbiddenZoneAndLeavingTheZoneAreShownUntilTheTeamIsBack() throws Exception {
        rally("Zone Walkers");
        // This fix is inside a forbidden zone; moving back to the trail's fix clears its hint and
        // shows the task text again.
        driver.moveTo(60.1655, 24.9572);
        await(string(R.string.view_map_hint_forbidden_zone));
        driver.moveTo(60.169, 24.939);
        await("Climb the steps.");
        assertNull(AppDriver.findText(string(R.string.view_map_hint_forbidden_zone)));
        // A fix well north of the game area brings the outside-area notice until the team returns.
        driver.moveTo(60.18, 24.94);
        await(string(R.string.view_map_outside_game_area));
        driver.moveTo(60.169, 24.939);
        await("Climb the steps.");
    }

    @Test
    public void lastCheckpointLeadsToTheFinishAreaWhereTasksLeftCanBeQuit() throws Exception {
        rally("Finishers");
        passTaskAt(60.1694, 24.9521);
        passTaskAt(60.171, 24.9414);
        // The choice needs a key, so a dialog about using keys comes up before the last task.
        driver.click("Old Church Park (needs the harbour key)");
        tapId(R.id.view_connection_continue);
        await(string(R.string.using_keys_dialog_title));
        driver.click(string(R.string.general_ok));
        passTaskAt(60.1655, 24.9395);
        await(string(R.string.state_snts_last_checkpoint));
        await(string(R.string.state_owtf_map_to_finish));
        driver.moveTo(60.1622, 24.9505);
        await(string(R.string.state_owtf_reached_finish));
        // This and the harbour key's dialog from Senate Square.
        while (AppDriver.findText(string(R.string.general_ok)) != null) driver.click(string(R.string.general_ok));
        tapId(R.id.view_on_demand_quit);
        awaitView(R.id.view_activity_finished_list);
    }

    @Test
    public void serverEndingTheActivitySendsTheTeamToTheFinishArea() throws Exception {
        rally("Late Walkers");
        driver.server.endActivity(1001);
        // The activity is reopened even when an await throws, so its ended state does not carry
        // past this test.
        try {
            await(string(R.string.game_ended_with_fa));
            driver.click(string(R.string.general_ok));
            await(string(R.string.state_owtf_map_to_finish));
            driver.moveTo(60.1622, 24.9505);
            await(string(R.string.state_owtf_reached_finish));
        } finally {
            driver.server.reopenActivity(1001);
        }
    }

    @Test
    public void kickedOutTeamIsTakenBackToTheMainMenu() throws Exception {
        long team = startLab();
        driver.server.kickTeam(team);
        await(string(R.string.game_end_kicked_out));
        driver.click(string(R.string.general_ok));
        await(string(R.string.main_menu_tab_new_activity));
    }

    // The City Rally from a fix north of its start area, until the way to Senate Square shows.
    private void rally(String team) throws Exception {
        driver.launchToMainMenu();
        driver.moveTo(60.169, 24.946);
        driver.startCityRally(team);
    }

    // From the main menu: downloads and starts the activity as a new team; returns its id on the server.
    private long join(String name, long activityId, String... clan) throws Exception {
        // Counts the activity's teams before joining; the new team is taken as the one at that
        // index once the count grows, so no other team may join the activity meanwhile.
        int teams = driver.server.teamIds(activityId).size();
        driver.downloadAndStart(name);
        await(string(R.string.general_ok));
        driver.type("Walkers");
        driver.click(string(R.string.general_ok));
        // Each clan name is awaited, picked and confirmed in turn; with none given no clan screen
        // is expected.
        for (String c : clan) {
            await(c);
            driver.click(c);
            driver.click(string(R.string.clan_confirm_selection_button));
        }
        assertTrue(driver.pumpUntil(() -> driver.server.teamIds(activityId).size() > teams, 10000));
        return driver.server.teamIds(activityId).get(teams);
    }

    // The lab from a fix west of Kappeli, until Kappeli's hint shows.
    private long startLab() throws Exception {
        driver.launchToMainMenu();
        driver.moveTo(60.1675, 24.947);
        long team = join(LAB, 1010);
        await("Find the bandstand.");
        return team;
    }

    // Kappeli, then its leg of highest priority (to Havis Amanda, east) until its time runs out:
    // the team is then out of the graph and chooses another start on the map.
    private void toTheMapOfStarts() throws Exception {
        startLab();
        // Moving onto Kappeli gives its 5 arrival points and starts the timed leg toward the east.
        driver.moveTo(60.1675, 24.949);
        await(RuntimeEnvironment.getApplication().getString(R.string.state_oc_got_points_for_arriving, 5));
        awaitView(R.id.activity_progress_bar);
        tapId(R.id.activity_map_compass);
        assertEquals("E", text(R.id.view_guide_heading_label));
        // Ten seconds let the leg's time run out; the five after that let the timeout notice pass
        // before the map of starts opens.
        driver.pump(10000);
        await(string(R.string.state_owtc_route_timer_timeout));
        driver.pump(5000);
        awaitView(R.id.map_view_zoom_in);
    }

    private void passTaskAt(double latitude, double longitude) throws Exception {
        driver.moveTo(latitude, longitude);
        awaitView(R.id.view_task_pass);
        tapId(R.id.view_task_pass);
        driver.click(string(R.string.general_ok));
    }

    private void scan(String code) throws Exception {
        awaitView(R.id.activity_qr_code);
        driver.scanQrCode(code);
    }

    // A flat device turned to the heading: gravity straight down, the field's level part to the north.
    private void heading(double degrees) {
        double angle = Math.toRadians(degrees);
        // The pair is sent three times, so the compass gets several matching readings; the pump
        // then lets the app turn the arrow.
        for (int i = 0; i < 3; i++) {
            // The level part of the field has strength 20 and is rotated by the heading: at 0 it
            // points along the device's top edge, at 90 along its negative x axis.
            sense(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(angle)), (float) (20 * Math.cos(angle)), -40);
            sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        }
        driver.pump(600);
    }

    private void sense(int type, float... values) {
        // Each event is stamped with the current elapsed-realtime nanoseconds and goes to every
        // listener the app registered for that sensor type.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(type)).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    // The guide arrow's rotation on screen, in degrees clockwise.
    private double arrowAngle() {
        float[] values = new float[9];
        ((ImageView) view(R.id.view_guide_arrow)).getImageMatrix().getValues(values);
        // For a rotation the matrix holds sin in MSKEW_Y and cos in MSCALE_X, so atan2 of the two
        // gives the angle; with screen y pointing down, positive means clockwise.
        return Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    private SupportMapFragment mapFragment() {
        // A copy is taken because child fragments are appended as the loop goes, a breadth-first
        // walk through every nesting level.
        List<Fragment> fragments = new ArrayList<Fragment>(driver.activity().getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            // Only a resumed map counts, so one left in the back stack is passed over.
            if (f instanceof SupportMapFragment && f.isResumed()) return (SupportMapFragment) f;
            // Entries in a fragment list may be null, hence the check before reading children.
            if (f != null && f.getChildFragmentManager().getFragments() != null) fragments.addAll(f.getChildFragmentManager().getFragments());
        }
        // The visible texts are added so a failing test shows which screen was open.
        throw new AssertionError("no map: " + AppDriver.texts());
    }

    private GoogleMap map() {
        return mapFragment().getMap();
    }

    // A finger's tap on the map where the place is drawn.
    private void tapMap(double latitude, double longitude) {
        SupportMapFragment fragment = mapFragment();
        // The projection gives a point relative to the map's own view; adding that view's left and
        // top turns it into the wrapper's coordinates.
        Point point = fragment.getMap().getProjection().toScreenLocation(new LatLng(latitude, longitude));
        View wrapper = (View) fragment.getView().getParent();
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp, so the map sees a tap rather than a long press or a
            // drag.
            wrapper.dispatchTouchEvent(MotionEvent.obtain(time, time, action, point.x + fragment.getView().getLeft(), point.y + fragment.getView().getTop(), 0));
        }
        driver.pump(300);
    }


    private void tapId(int id) throws Exception {
        // Waits first, so the tap never gets a null view while a screen is still opening.
        awaitView(id);
        driver.tap(view(id));
    }

    private static int screenY(int id) {
        int[] location = new int[2];
        // The second entry is the top edge in screen coordinates, which lets views from different
        // parents be compared.
        view(id).getLocationOnScreen(location);
        return location[1];
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String string(int id) {
        return AppDriver.string(id);
    }

    private void await(String text) throws Exception {
        // The simulated time runs for up to 20 s before the failure lists every text on screen.
        if (!driver.pumpUntilText(text, 20000)) throw new AssertionError("no '" + text + "': " + AppDriver.texts());
    }

    private void awaitView(int id) throws Exception {
        // The view is looked up again on each pump, so a view created late still ends the wait.
        if (!driver.pumpUntil(() -> view(id) != null, 20000)) throw new AssertionError("no view " + id + ": " + AppDriver.texts());
    }
}
