/*
 * Plays the Helsinki City Rally and the Töölö Museum Trail through AppDriver and its GoTeamServer,
 * checking tasks during play: the task view and its elements, answer checking with retries,
 * feedback, passes, on-demand tasks, keys, the Finish element and ActivityLink. Each test starts
 * on a new device through launchOnANewDevice, which gives a fresh device id, since keys are kept
 * per device, and a last known GPS fix. The shared steps then chain: startRally, reachSenateSquare
 * and reachRallyCheckpoint for the rally, joinTrail and startTrail for the trail. Movement is fed
 * with mDriver.moveTo, and answers are confirmed by polling mServer.answers(mTeamId), because the
 * app sends them in the background. Media, camera and the upload service are driven through
 * Robolectric shadows.
 */
package fi.fennovo.goteam.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import fi.fennovo.goteam.client.AppDriver;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.services.UploadIntentService;
import fi.fennovo.goteam.client.utilities.DeviceId;
import fi.fennovo.goteam.stub.GoTeamServer;

/** Tasks during play: the task view and its elements, answer checking, feedback, on-demand tasks, keys, Finish and ActivityLink. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    /**
     * The names as the activity list shows them.
     */
    private static final String RALLY = "Helsinki City Rally";
    private static final String TRAIL = "Töölö Museum Trail";

    @Rule
    public final AppDriver mDriver;
    private final GoTeamServer mServer;
    /**
     * Set by startRally or joinTrail to the team this test created.
     */
    private long mTeamId;

    public TaskJobsTest() throws Exception {
        mDriver = new AppDriver();
        mServer = mDriver.server;
    }

    @Test
    public void wrongAnswerIsRetriedAndTheRightOneEarnsItsPoints() throws Exception {
        reachSenateSquare();
        assertTrue(AppDriver.texts().contains("The cathedral was finished in 1852."));
        assertNotNull(((ImageView) mDriver.activity().findViewById(R.id.element_picture_image)).getDrawable());
        // Closes the harbour key dialog that reachSenateSquare leaves open.
        click(R.string.general_ok);
        mDriver.click("Share");
        // Share opens a chooser that wraps an ACTION_SEND intent.
        Intent share = shadowOf(mDriver.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        mDriver.click("Green");
        mDriver.type("Aalto");
        click(R.string.view_task_submit);
        // The wrong answer uses up one of the task's two retries.
        assertTrue(AppDriver.texts().contains("Wrong answer."));
        assertTrue(AppDriver.texts().contains("Retries used: 1 of 2"));
        click(R.string.view_task_feedback_retry);
        mDriver.click("White");
        mDriver.type("Carl Ludvig Engel");
        click(R.string.view_task_submit);
        assertTrue(AppDriver.texts().contains("Correct!"));
        assertTrue(AppDriver.texts().contains("20 points"));
        click(R.string.view_task_feedback_continue);
        // The score is 25: 5 points for arriving and 20 for the task.
        assertEquals("25", score());
        assertTrue(mDriver.pumpUntil(() -> mServer.answers(mTeamId).size() == 2, 20000));
        // The failed attempt is sent to the server too, with 0 points.
        assertEquals(0, mServer.answers(mTeamId).get(0).path("points").asInt());
        assertEquals(20, mServer.answers(mTeamId).get(1).path("points").asInt());
    }

    @Test
    public void passSkipsTheTaskAndTheNextTasksMediaPlay() throws Exception {
        reachSenateSquare();
        click(R.string.general_ok);
        click(R.string.view_task_pass);
        // Passing asks for confirmation with the give-up text first.
        assertTrue(AppDriver.texts().contains(AppDriver.string(R.string.view_queue_give_up)));
        click(R.string.general_ok);
        // An on-demand task on the way, from the header button, and back to travelling.
        mDriver.tap(mDriver.activity().findViewById(R.id.activity_on_demand));
        assertTrue(AppDriver.texts().contains("When you are done here, try the museum trail."));
        click(R.string.view_task_feedback_continue);
        assertTrue(mDriver.pumpUntilText("MAP", 5000));
        // After its only task has been played, the on-demand button is hidden.
        assertEquals(View.INVISIBLE, mDriver.activity().findViewById(R.id.activity_on_demand).getVisibility());

        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // MediaInfo takes the duration and the preparation delay, so a delay of 0 makes the first
        // player prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Every player the app creates is recorded in order: index 0 is the first, index 1 the one
        // made after stop.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        mDriver.moveTo(60.171, 24.9414);
        assertTrue(mDriver.pumpUntilText("They hold lamps", 10000));
        View play = mDriver.activity().findViewById(R.id.button_audio_play_pause);
        mDriver.tap(play);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        mDriver.tap(play);
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        mDriver.tap(mDriver.activity().findViewById(R.id.button_audio_stop));
        // Stop releases the player, which leaves it in END; the next play needs a new player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // Paused while it still loads, it stays paused once it has loaded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        mDriver.tap(play);
        mDriver.tap(play);
        mDriver.pump(2000);
        // Two seconds later the second player has prepared but has not started, because of the
        // pause.
        assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(1).getState());
        WebView video = (WebView) mDriver.activity().findViewById(R.id.videoView);
        // Reports the video page fully loaded before its play button is tapped.
        shadowOf(video).getWebChromeClient().onProgressChanged(video, 100);
        mDriver.tap(mDriver.activity().findViewById(R.id.playButton));
        // The play button opens the video outside the app, seen as the data of the next started
        // activity.
        assertEquals("http://www.youtube.com/watch?v=M7lc1UVf-VE", shadowOf(mDriver.activity()).getNextStartedActivity().getDataString());

        mDriver.click("They hold lamps");
        mDriver.type("48");
        click(R.string.view_task_submit);
        assertTrue(AppDriver.texts().contains("Not entirely correct."));
        click(R.string.view_task_feedback_continue);
        assertTrue(mDriver.pumpUntilText("Kamppi Chapel", 5000));
        // 5 + 5 arrival points and 23 of the task's 30 pass the rally's 30 point limit: its key is granted.
        assertEquals("33", score());
        // Passing the point limit grants key 203 on the key server for this device.
        assertTrue(mDriver.pumpUntil(() -> mServer.keyCount(DeviceId.deviceId(), 203) == 1, 20000));
        // The on-demand task's answer, then the station's; the passed task sent none.
        assertTrue(mDriver.pumpUntil(() -> mServer.answers(mTeamId).size() == 2, 20000));
        // The station's task, 1102, is the second answer.
        assertEquals(1102, mServer.answers(mTeamId).get(1).path("taskId").asInt());
    }

    @Test
    public void photoIsTakenAndTheAnswerTimeLimitSubmitsIt() throws Exception {
        // This connection needs no keys, so null expects no keys dialog.
        reachRallyCheckpoint("Kamppi Chapel", null, 60.1695, 24.9365);
        assertEquals(View.VISIBLE, mDriver.activity().findViewById(R.id.activity_progress_bar).getVisibility());
        WebView page = (WebView) mDriver.activity().findViewById(R.id.videoView);
        // The page element loads the server's info page into the videoView web view.
        assertEquals(mServer.baseUrl() + "/files/info.html", shadowOf(page).getLastLoadedUrl());
        mDriver.click("About the chapel");
        assertEquals(mServer.baseUrl() + "/files/info.html", shadowOf(mDriver.activity()).getNextStartedActivity().getDataString());

        mDriver.tap(mDriver.activity().findViewById(R.id.element_photo_capture));
        Intent camera = shadowOf(mDriver.activity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The image is written to the file the app named in EXTRA_OUTPUT.
        FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(mDriver.activity()).receiveResult(camera, Activity.RESULT_OK, null);
        mDriver.pump(1000);
        // The photo taken now shows in the element's image view.
        assertEquals(View.VISIBLE, mDriver.activity().findViewById(R.id.element_photo_image).getVisibility());

        // Nothing tapped: the 300 s answer time runs out and the answer is submitted.
        mDriver.pump(300000);
        assertTrue(AppDriver.texts().contains("Correct!"));
        assertTrue(mDriver.pumpUntil(() -> mServer.answers(mTeamId).size() == 1, 20000));
        JsonNode photo = mServer.answers(mTeamId).get(0).path("elementAnswers").get(0).path("answerObject");
        // The photo's identifier starts with the task element's number, here 110301, followed by
        // "_answer_".
        assertTrue(photo.path("identifier").asText().startsWith("110301_answer_"));
        assertTrue(photo.path("data").asText().startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void recordedVideoIsUploadedAndTheFinishElementEndsTheActivity() throws Exception {
        reachRallyCheckpoint("Old Church Park (needs the harbour key)", "1 x Harbour key (1 left)", 60.1655, 24.9395);
        // The harbour key spent on this connection leaves this device with none on the key server.
        assertTrue(mDriver.pumpUntil(() -> mServer.keyCount(DeviceId.deviceId(), 201) == 0, 20000));
        mDriver.tap(mDriver.activity().findViewById(R.id.element_record_video));
        Intent camera = shadowOf(mDriver.activity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The video is written to the cache directory and returned as the result's data URI.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "greeting.mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write("a greeting".getBytes());
        out.close();
        shadowOf(mDriver.activity()).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        mDriver.pump(1000);
        click(R.string.view_task_upload_video);
        // The done text shows once the app has taken the video in.
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.general_done), 10000));

        // The Finish element asks for confirmation and then sends the team to the finish area.
        mDriver.click("End the rally now");
        click(R.string.general_ok);
        assertTrue(mDriver.pumpUntilText("Go to the finish area shown on the map", 5000));
        mDriver.moveTo(60.1622, 24.9505);
        assertTrue(mDriver.pumpUntilText("You reached the finish!", 5000));
        click(R.string.general_ok);
        // The on-demand task is left: play it from the tasks-left view, then the activity finishes.
        click(R.string.view_on_demand_left_play);
        click(R.string.view_task_feedback_continue);
        // Finishing grants the finisher key; its dialog is found by part of its text.
        assertTrue(mDriver.pumpUntil(() -> findTextContaining("1 x Rally finisher (you now have 1)") != null, 5000));
        click(R.string.general_ok);
        assertTrue(mDriver.pumpUntilText("Finished", 5000));

        // At least two answers: the video task's and the on-demand task's.
        assertTrue(mDriver.pumpUntil(() -> mServer.answers(mTeamId).size() >= 2, 20000));
        JsonNode greeting = mServer.answers(mTeamId).get(0);
        assertEquals(1104, greeting.path("taskId").asInt());
        // The video task's answer text is the code under which the server stores the uploaded
        // video.
        final String code = greeting.path("elementAnswers").get(0).path("answerObject").path("text").asText();
        // The upload service runs as the system starts it.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built from the intent the app started and given one command with start id
        // 1.
        Robolectric.buildService(UploadIntentService.class, upload).create().startCommand(0, 1);
        assertTrue(mDriver.pumpUntil(() -> mServer.uploadedVideo(code) != null, 10000));
        // The server received exactly the bytes written into the video file.
        assertEquals("a greeting", new String(mServer.uploadedVideo(code)));
    }

    @Test
    public void activityLinkOfAnOnDemandTaskOpensTheOtherActivity() throws Exception {
        startRally();
        mDriver.tap(mDriver.activity().findViewById(R.id.activity_on_demand));
        // The on-demand task's ActivityLink opens the download page of the other activity.
        mDriver.click("Open the Töölö Museum Trail");
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.general_download), 10000));
        // The page shows the trail's name in upper case.
        assertTrue(AppDriver.texts().contains(TRAIL.toUpperCase()));
        // The rally was left as it was: it waits on the Ongoing tab.
        mDriver.activity().onBackPressed();
        click(R.string.main_menu_tab_ongoing);
        // Polling lets the Ongoing tab load; the no-ongoing text is absent because the rally still
        // counts as ongoing.
        assertTrue(mDriver.pumpUntil(() -> AppDriver.findText(AppDriver.string(R.string.my_activities_no_ongoing)) == null, 5000));
    }

    @Test
    public void supervisorScoresTheAnswerInTheField() throws Exception {
        startTrail("Red Foxes");
        mDriver.click("It has a tower");
        click(R.string.view_task_submit);
        click(R.string.view_task_feedback_continue);
        mDriver.scanQrCode("GT-1002-303");
        mDriver.type("600");
        click(R.string.view_task_submit);
        // The third task's answer needs the supervisor's password before it can be scored.
        assertTrue(AppDriver.texts().contains(AppDriver.string(R.string.view_task_supervisor_password_description)));
        mDriver.type("4321");
        mDriver.tap(mDriver.activity().findViewById(R.id.view_queue_ok));
        // The allowed score range, 0 to 40, is shown with the score field.
        assertTrue(AppDriver.texts().contains("Score (0–40)"));
        View submit = mDriver.activity().findViewById(R.id.view_task_check_submit);
        mDriver.type("41");
        // 41 is outside the range, so submit stays disabled; 25 is inside and enables it.
        assertFalse(submit.isEnabled());
        mDriver.type("25");
        assertTrue(submit.isEnabled());
        mDriver.tap(submit);
        assertTrue(AppDriver.texts().contains("25 points"));
        click(R.string.view_task_feedback_continue);
        // 5 + 5 arrival points, 50 for the museum, 25 from the supervisor.
        assertEquals("85", score());
    }

    @Test
    public void gameMasterCheckedAnswerIsOnlySent() throws Exception {
        startTrail("Blue Owls");
        mDriver.click("It has a dome");
        click(R.string.view_task_submit);
        click(R.string.view_task_feedback_continue);
        mDriver.scanQrCode("GT-1002-302");
        mDriver.type("A swan");
        click(R.string.view_task_submit);
        // No feedback: on to the next checkpoint, the answer goes to the game master.
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.view_hint_scan), 5000));
        // Only the two 5-point arrivals count: the answer waits for the game master, so no points
        // have been added yet.
        assertEquals("10", score());
        assertTrue(mDriver.pumpUntil(() -> mServer.answers(mTeamId).size() == 2, 20000));
        JsonNode answer = mServer.answers(mTeamId).get(1);
        // The second answer is task 1302, with the typed text as its only element.
        assertEquals(1302, answer.path("taskId").asInt());
        assertEquals("A swan", answer.path("elementAnswers").get(0).path("answerObject").path("text").asText());
    }

    @Test
    public void keysComeWithTheClanAndFromTheGameMaster() throws Exception {
        joinTrail("Red Foxes");
        mDriver.click("Menu");
        // Clan keys are shared by the clan's teams: the count depends on who joined before.
        assertTrue(mDriver.pumpUntil(() -> findTextContaining("x Fox badge") != null, 20000));
        mServer.grantKeysFromController(mTeamId, 207, 2);
        // The game master's grant reaches the app on a later status update, shown by the
        // congratulations dialog.
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.general_congratulations), 25000));
        assertNotNull(findTextContaining("2 x Game master's token"));
    }

    // Shared steps

    /**
     * Launches on a device of its own (keys are kept per device on the key server) whose GPS last
     * knew the place; else the app would start where an earlier test's app last was.
     */
    private void launchOnANewDevice(double latitude, double longitude) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // nanoTime makes the device id new for each call, so no keys follow over from another
        // test.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35" + System.nanoTime());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A fix one second old counts as recent, so the app begins at this place.
        fix.setTime(System.currentTimeMillis() - 1000);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        mDriver.launchToMainMenu();
    }

    /** Starts the rally as a new team on a new device, launched and on the way to Senate Square. */
    private void startRally() throws Exception {
        launchOnANewDevice(60.1708, 24.9375);
        // startCityRally returns the id of the team it created.
        mTeamId = mDriver.startCityRally("Rally team");
    }

    /** Starts the rally and walks to Senate Square; the harbour key dialog is left open. */
    private void reachSenateSquare() throws Exception {
        startRally();
        // Walking onto Senate Square triggers the arrival, and with it the harbour key dialog.
        mDriver.moveTo(60.1694, 24.9521);
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.general_congratulations), 10000));
        assertNotNull(findTextContaining("1 x Harbour key (you now have 1)"));
    }

    /** Reaches Senate Square, passes its task and the station's, takes the connection (agreeing to use its keys) and walks to its checkpoint. */
    private void reachRallyCheckpoint(String connection, String keysUsed, double latitude, double longitude) throws Exception {
        reachSenateSquare();
        click(R.string.general_ok);
        pass();
        mDriver.moveTo(60.171, 24.9414);
        assertTrue(mDriver.pumpUntilText("They hold lamps", 10000));
        pass();
        assertTrue(mDriver.pumpUntilText(connection, 10000));
        mDriver.click(connection);
        click(R.string.view_task_feedback_continue);
        // The keys dialog must show exactly when the caller expects keys to be used.
        assertEquals(keysUsed != null, AppDriver.findText(AppDriver.string(R.string.using_keys_dialog_title)) != null);
        if (keysUsed != null) {
            assertNotNull(AppDriver.findText(keysUsed));
            click(R.string.general_ok);
        }
        mDriver.moveTo(latitude, longitude);
        // The submit button shows the checkpoint's task has opened.
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.view_task_submit), 10000));
    }

    /** Starts the trail as a new team of the clan on a new device, until the team chooses where to begin. */
    private void joinTrail(String clan) throws Exception {
        launchOnANewDevice(60.178, 24.923);
        // The team count before starting: the new team is the entry at that index once the list
        // grows.
        int before = mServer.teamIds(1002).size();
        mDriver.downloadAndStart(TRAIL);
        // The OK of the team name dialog shows the download has finished and the trail started.
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.general_ok), 10000));
        mDriver.type("Trail team");
        click(R.string.general_ok);
        assertTrue(mDriver.pumpUntilText(clan, 10000));
        mDriver.click(clan);
        click(R.string.clan_confirm_selection_button);
        assertTrue(mDriver.pumpUntil(() -> mServer.teamIds(1002).size() > before, 20000));
        mTeamId = mServer.teamIds(1002).get(before);
        // The first checkpoint's name shows when the team may choose where to begin.
        assertTrue(mDriver.pumpUntilText("National Museum", 20000));
    }

    /** Joins the trail, begins at the National Museum and scans its code: the museum pass is granted and the task shown. */
    private void startTrail(String clan) throws Exception {
        joinTrail(clan);
        mDriver.click("National Museum");
        click(R.string.view_task_feedback_continue);
        mDriver.scanQrCode("GT-1002-301");
        // Scanning the museum's code grants the museum pass.
        assertNotNull(findTextContaining("x Museum pass"));
        click(R.string.general_ok);
        // Two dialogs are closed before the task shows.
        click(R.string.general_ok);
        assertTrue(AppDriver.texts().contains("The museum opened in 1916."));
    }

    private void pass() {
        click(R.string.view_task_pass);
        click(R.string.general_ok);
    }

    private void click(int text) {
        mDriver.click(AppDriver.string(text));
    }

    private String score() {
        // Pumps a second first so the score view has caught up with the last points.
        mDriver.pump(1000);
        return ((TextView) mDriver.activity().findViewById(R.id.activity_score_text)).getText().toString();
    }

    private static TextView findTextContaining(String text) {
        for (View v : AppDriver.visibleViews()) {
            // Returns the first visible TextView whose text holds the given part, or null if there
            // is none.
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        }
        return null;
    }

}
