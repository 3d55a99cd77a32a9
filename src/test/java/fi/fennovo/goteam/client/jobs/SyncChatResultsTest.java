/*
 * Plays the Töölö Museum Trail through AppDriver and its GoTeamServer, checking the work the app
 * does in the background: point and rank changes and kicks from status updates, answers queued and
 * sent with their photo, key synchronisation, chat threads and the finished screen with its
 * ranking. Every test starts with joinTrail, which stores the new team's id in mTeamId. The test
 * then changes state on the server through that id and pumps the looper until the app has polled
 * for the change and shown it. Sounds and vibration are read from Robolectric shadows, and the
 * sound pool is reached by reflection through ActivityContainerFragment, ActionTrack and
 * SoundPlayer. Tests that end the trail restore it in finally.
 */
package fi.fennovo.goteam.client.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static fi.fennovo.goteam.client.AppDriver.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import fi.fennovo.goteam.client.ActionTrack;
import fi.fennovo.goteam.client.AppDriver;
import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.fragments.QRCodeScannerFragment;
import fi.fennovo.goteam.client.fragments.activity.ActivityContainerFragment;
import fi.fennovo.goteam.client.sound.ISoundPlayer;
import fi.fennovo.goteam.client.sound.SoundPlayer;
import fi.fennovo.goteam.client.utilities.DeviceId;
import fi.fennovo.goteam.stub.GoTeamServer;

/** Background sync (status updates, answers, keys, sounds), chat and the finished screen, on the museum trail. */
@RunWith(RobolectricTestRunner.class)
public class SyncChatResultsTest {

    /**
     * TRAIL is the trail's numeric id for team lists and ending; the two UUIDs name the trail and
     * the Red Foxes clan as owners of keys and chat threads.
     */
    private static final long TRAIL = 1002;
    private static final String TRAIL_UUID = "7c1e0a52-3f1d-4d7e-9b6a-000000001002";
    private static final String FOXES_UUID = "3d9b7f10-0031-4c2a-8e55-000000000031";

    @Rule
    public final AppDriver mDriver;
    private final GoTeamServer mServer;
    /**
     * Set by joinTrail to the id of the team it just created; every server query below goes
     * through it.
     */
    private long mTeamId;

    public SyncChatResultsTest() throws Exception {
        mDriver = new AppDriver();
        mServer = mDriver.server;
    }

    @Test
    public void statusUpdateAnswerMovesPointsAndRank() throws Exception {
        joinTrail("Climbers");
        mServer.adjustPoints(mTeamId, 25);
        // The 10 s pump lets the app's next status update poll bring in the server-side change.
        mDriver.pump(10000);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "25".equals(text(R.id.activity_score_text));
            }
        }));
        mDriver.tap(view(R.id.activity_extender));
        // The expected text is built as rank/team count from the server itself, so teams left by
        // other tests do not break it.
        assertEquals(mServer.rank(mTeamId) + "/" + mServer.teamIds(TRAIL).size(), text(R.id.over_menu_ranking));
    }

    @Test
    public void kickedTeamHearsItAndReturnsToTheMainMenu() throws Exception {
        joinTrail("Rascals");
        // The pool is taken while the activity's fragment is still in place, before the kick sends
        // the app back to the main menu.
        SoundPool sounds = soundPool();
        mServer.kickTeam(mTeamId);
        mDriver.pump(10000);
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.game_end_kicked_out), 10000));
        assertTrue(shadowOf(sounds).wasResourcePlayed(ISoundPlayer.Sound.TEAM_KICKED_OUT.getResourceIdentifier()));
        // With sounds at their default the kick also vibrates, for 400 ms in total.
        assertEquals(400, shadowOf(vibrator()).getMilliseconds());
        mDriver.click(AppDriver.string(R.string.general_ok));
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.main_menu_tab_new_activity), 10000));
    }

    @Test
    public void answersAreSentOneByOneWithThePhoto() throws Exception {
        joinTrail("Snappers");
        arriveAtTheMuseum();
        mDriver.click("It has a dome");
        mDriver.click(AppDriver.string(R.string.view_task_submit));
        mDriver.click(AppDriver.string(R.string.view_task_feedback_continue));
        // The second task is reached by scanning its checkpoint code after the first task's
        // feedback.
        scan("GT-1002-302");
        mDriver.click(AppDriver.string(R.string.general_ok));
        mDriver.type("Heron");
        takePhoto();
        mDriver.click(AppDriver.string(R.string.view_task_submit));
        mDriver.pump(10000);
        // Answers go out one at a time, so the test waits until both have reached the server.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.answers(mTeamId).size() == 2;
            }
        }));
        List<JsonNode> answers = mServer.answers(mTeamId);
        // The first answer sent is the museum task's, 1301.
        assertEquals(1301, answers.get(0).path("taskId").asLong());
        // In the second answer, element 0 holds the typed text and element 1 holds the photo.
        JsonNode photo = answers.get(1).path("elementAnswers").get(1).path("answerObject");
        assertEquals("Heron", answers.get(1).path("elementAnswers").get(0).path("answerObject").path("text").asText());
        String data = photo.path("data").asText();
        assertTrue(data, data.startsWith("data:image/jpeg;base64,"));
        // Everything after the first comma of the data URI is the Base64 payload.
        byte[] jpeg = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1));
        // The payload starts with the JPEG start-of-image marker, so the file written by takePhoto
        // was sent as it was.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void keyDatabaseIsRestoredAndSynchronised() throws Exception {
        // The key server holds two tokens that this device had before the app was installed again.
        DeviceId.generateDeviceIdIfNeeded(RuntimeEnvironment.getApplication());
        final String device = DeviceId.deviceId();
        mServer.setKeyCount(device, 207, 2);
        // Counts are read before joining because earlier tests on the same server may already have
        // raised them.
        int foxBadges = mServer.keyCount(FOXES_UUID, 204);
        final int passes = mServer.keyCount(TRAIL_UUID, 206);

        joinTrail("Keepers");
        // Joining the Red Foxes grants a clan key (see joinTrail); the arrival at the museum an activity key.
        assertEquals(foxBadges + 1, mServer.keyCount(FOXES_UUID, 204));
        arriveAtTheMuseum();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the arrival at the museum to add one trail key to the count taken at
                // the start.
                return mServer.keyCount(TRAIL_UUID, 206) == passes + 1;
            }
        }));
        // A token from the game master joins the two restored ones.
        mServer.grantKeysFromController(mTeamId, 207, 1);
        mDriver.pump(10000);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three means the two tokens kept for the device were restored and the new one
                // added to them, not replacing them.
                return mServer.keyCount(device, 207) == 3;
            }
        }));
        // Another fox changes the clan's keys: the next status update has the app fetch them.
        mServer.setKeyCount(FOXES_UUID, 204, 5);
        mDriver.pump(10000);
        mDriver.tap(view(R.id.activity_extender));
        // The key list in the overlay menu shows the count the app fetched after the server
        // changed it to five.
        assertTrue(mDriver.pumpUntilText("5 x Fox badge", 10000));
    }

    @Test
    public void typedChatMessagesGoToTheirThreads() throws Exception {
        joinTrail("Talkers");
        mDriver.tap(view(R.id.activity_extender));
        mDriver.tap(view(R.id.over_menu_chat));
        mDriver.type("Where is the bear?");
        mDriver.tap(view(R.id.overlay_chat_send));
        assertTrue(waitForChat("Talkers: Where is the bear?"));
        // The team's thread with the game master is stored under the trail UUID, "/controller/"
        // and the team id; it holds exactly the one line sent.
        assertEquals("[Where is the bear?]", mServer.chatMessages(TRAIL_UUID + "/controller/" + mTeamId).toString());

        // The clan tab moves the send target to the clan's thread.
        mDriver.tap(view(R.id.overlay_chat_clan));
        mDriver.type("Foxes, to the museum!");
        mDriver.tap(view(R.id.overlay_chat_send));
        assertTrue(waitForChat("Talkers: Foxes, to the museum!"));
        // Only contains is checked, since other teams of the clan may also have written to this
        // shared thread.
        assertTrue(mServer.chatMessages(FOXES_UUID).contains("Foxes, to the museum!"));
    }

    @Test
    public void receivedChatMessagesBlinkUntilRead() throws Exception {
        joinTrail("Listeners");
        mDriver.tap(view(R.id.activity_extender));
        final ImageView chatButton = (ImageView) view(R.id.over_menu_chat);
        mServer.sendChatMessage(FOXES_UUID, "CLAN", "Owl", "Hoot from the shore");
        mDriver.pump(10000);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An unread message shows as the pressed chat drawable; polling covers the time
                // until the app's next fetch.
                return shadowOf(chatButton.getDrawable()).getCreatedFromResId() == R.drawable.chat_button_pressed;
            }
        }));
        mDriver.tap(chatButton);
        mDriver.tap(view(R.id.overlay_chat_clan));
        assertTrue(waitForChat("Owl: Hoot from the shore"));

        // The large chat button stays hidden until the game master writes to the team.
        final View largeButton = mDriver.activity().findViewById(R.id.activity_large_chat_button);
        assertEquals(View.GONE, largeButton.getVisibility());
        mServer.sendControllerMessage(mTeamId, "Meet at the museum");
        mDriver.pump(10000);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return largeButton.getVisibility() == View.VISIBLE;
            }
        }));
        mDriver.tap(view(R.id.overlay_chat_controller));
        assertTrue(waitForChat("Game master: Meet at the museum"));
        // Opening the game master's thread marks it read and hides the large button again.
        assertEquals(View.GONE, largeButton.getVisibility());
    }

    @Test
    public void finishedScreenUploadsAndShowsTheRanking() throws Exception {
        joinTrail("Finishers");
        // Sounds off in the settings page of the overlay menu.
        mDriver.tap(view(R.id.activity_extender));
        mDriver.tap(view(R.id.over_menu_settings));
        mDriver.tap(view(R.id.settings_sounds));
        mDriver.tap(view(R.id.over_menu_dismiss));
        // Taken before the trail ends, while the activity's fragment still exists.
        SoundPool sounds = soundPool();
        mServer.endActivity(TRAIL);
        try {
            mDriver.pump(10000);
            assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.game_ended_without_fa), 10000));
            // With sounds off, running out of time neither plays its sound nor vibrates.
            assertFalse(shadowOf(sounds).wasResourcePlayed(ISoundPlayer.Sound.RAN_OUT_OF_ACTIVITY_TIME.getResourceIdentifier()));
            assertEquals(0, shadowOf(vibrator()).getMilliseconds());
            mDriver.click(AppDriver.string(R.string.general_ok));
            assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.finished_activity_upload_success), 10000));
            assertTrue(mDriver.pumpUntilText("Finishers", 10000));
            TextView own = AppDriver.findText("Finishers");
            // The own team's name is set in bold: the typeface is the same instance that Helpers
            // returns.
            assertSame(Helpers.getTAZTypeface(Typeface.BOLD), own.getTypeface());

            // The list the upload fetched shows first, so that it cannot land after the refreshed one.
            assertTrue(waitFor(ownRankingPoints("0")));
            mServer.adjustPoints(mTeamId, 7);
            // A refresh fetches the ranking again, now with the 7 points added above.
            mDriver.tap(view(R.id.view_activity_finished_refresh));
            assertTrue(waitFor(ownRankingPoints("7")));
            // A ranking the server fails to give shows the no-connection dialog.
            mServer.failNext(".*/rankinglist", 404);
            mDriver.tap(view(R.id.view_activity_finished_refresh));
            assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.general_no_connection), 10000));
        } finally {
            // Reopening the trail lets later tests join it even if an assertion failed.
            mServer.reopenActivity(TRAIL);
        }
    }

    /** Launches, downloads the museum trail and joins it as a team of the Red Foxes, up to the choice of the first stop. */
    private void joinTrail(String team) throws Exception {
        // The clan's badge count before this team joins, used to tell when the join key has
        // arrived.
        final int foxBadges = mServer.keyCount(FOXES_UUID, 204);
        mDriver.launchToMainMenu();
        mDriver.downloadAndStart("Töölö Museum Trail");
        assertTrue(mDriver.pumpUntilText(AppDriver.string(R.string.new_activity_name), 10000));
        mDriver.type(team);
        mDriver.click(AppDriver.string(R.string.general_ok));
        mDriver.click("Red Foxes");
        mDriver.click(AppDriver.string(R.string.clan_confirm_selection_button));
        assertTrue(mDriver.pumpUntilText("Where do you want to begin?", 10000));
        List<Long> teams = mServer.teamIds(TRAIL);
        // The last team of the trail is taken as the one just created; the name check below
        // confirms it.
        mTeamId = teams.get(teams.size() - 1);
        assertEquals(team, mServer.teamName(mTeamId));
        // The clan's join key goes to the key server; waiting for it keeps a later stop() from sending it again.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.keyCount(FOXES_UUID, 204) > foxBadges;
            }
        }));
    }

    /** Picks the National Museum, scans its code and closes the arrival dialogs. */
    private void arriveAtTheMuseum() throws Exception {
        mDriver.click("National Museum");
        mDriver.click(AppDriver.string(R.string.general_continue));
        scan("GT-1002-301");
        mDriver.click(AppDriver.string(R.string.general_ok));
        mDriver.click(AppDriver.string(R.string.general_ok));
    }

    /** Opens the scanner and lets its camera read the code. */
    private void scan(String code) throws Exception {
        mDriver.click(AppDriver.string(R.string.view_hint_scan));
        // The scanner fragment is looked up in the activity and given the code directly, as if its
        // camera had read it.
        QRCodeScannerFragment scanner = AppDriver.shownFragment(mDriver.activity().getSupportFragmentManager(), QRCodeScannerFragment.class);
        assertNotNull(scanner);
        scanner.onScanResult(code, BarcodeFormat.QR_CODE);
        // Pumping lets the app handle the scanned code before the next click.
        mDriver.pump(1000);
    }


    /** Taps Take photo and answers the camera with a JPEG written where the app asked. */
    private void takePhoto() throws Exception {
        mDriver.tap(view(R.id.element_photo_capture));
        Activity activity = mDriver.activity();
        // The capture intent the app started for a result names, in EXTRA_OUTPUT, the file it will
        // read.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream out = new FileOutputStream(output.getPath());
        // A small 40 x 30 image is enough to give the answer real JPEG data.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK makes the app load the file written above into the photo element.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        mDriver.pump(500);
    }

    /** The sound pool of the running activity, whose plays Robolectric records. */
    private SoundPool soundPool() throws Exception {
        // Each step reads one private field; renaming any of these fields breaks the lookup with
        // NoSuchFieldException.
        Object container = mDriver.activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        Object track = field(ActivityContainerFragment.class, container, "mActionTrack");
        return (SoundPool) field(SoundPlayer.class, field(ActionTrack.class, track, "mSoundPlayer"), "mSoundPool");
    }

    private static Object field(Class<?> type, Object object, String name) throws Exception {
        // getDeclaredField only sees fields declared by that exact class, so type must be the
        // class that declares the field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static Vibrator vibrator() {
        // The application's vibrator, whose shadow adds up the milliseconds of all vibrations.
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static Callable<Boolean> ownRankingPoints(final String points) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The own team's row, pinned above or below the list.
                for (View v : AppDriver.visibleViews()) {
                    if (v instanceof TextView && "Finishers".equals(((TextView) v).getText().toString())) {
                        // The points view is looked up within the name's parent, so it belongs to
                        // the same row as the team name.
                        TextView shown = (TextView) ((View) v.getParent()).findViewById(R.id.component_ranking_points);
                        if (shown != null && points.equals(shown.getText().toString())) return true;
                    }
                }
                return false;
            }
        };
    }

    private boolean waitFor(Callable<Boolean> condition) throws Exception {
        // All background waits get 15 s, long enough for several status update polls.
        return mDriver.pumpUntil(condition, 15000);
    }

    private boolean waitForChat(final String line) throws Exception {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A line still waiting to be sent shows "..." for its time.
                String chat = text(R.id.overlay_chat_messages);
                // The line must be present without the "..." form, so it counts only once it has
                // been sent.
                return chat.contains(line) && !chat.contains("... " + line);
            }
        });
    }


    private static String text(int id) {
        // Throws if the view is missing or is not a TextView, failing the test.
        return ((TextView) view(id)).getText().toString();
    }

}
