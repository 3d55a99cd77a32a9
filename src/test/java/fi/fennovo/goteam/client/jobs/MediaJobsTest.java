/*
 * Plays the Helsinki City Rally up to its media tasks and checks picture sharing, photo answers,
 * and video answers that are recorded, uploaded and submitted. The helpers start the rally, move
 * the simulated location through checkpoints and pass tasks until the wanted task shows, storing
 * the team id in mTeamId for the later answer lookup. The camera and recorder never run; tests
 * write the media file themselves and hand the result to the shadow activity. UploadIntentService
 * is not run by itself: tests take its start intent from the shadow application, run it with
 * Robolectric and poll the GoTeamServer until the video arrives. Native graphics mode gives real
 * JPEG encoding, decoding and scaling, so bitmap sizes can be checked.
 */
package fi.fennovo.goteam.client.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static fi.fennovo.goteam.client.AppDriver.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import fi.fennovo.goteam.client.AppDriver;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.services.UploadIntentService;

/** Photo answers, image sharing and video answers in the Helsinki City Rally, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {

    @Rule
    public final AppDriver driver;
    /**
     * Set by startRallyAtSenateSquare; submittedVideoCode reads this team's answers from the
     * server, so the rally must be started first.
     */
    private long mTeamId;

    public MediaJobsTest() throws Exception {
        driver = new AppDriver();
    }

    @Test
    public void pictureOfATaskIsSharedAsAFile() throws Exception {
        startRallyAtSenateSquare();
        driver.tap(view(R.id.element_picture_share));
        assertSharedImage();
    }

    @Test
    public void photoAnswerIsSavedScaledShownAndShared() throws Exception {
        reachTaskAfterRailwayStation("Kamppi Chapel", 60.1695, 24.9365);
        driver.tap(view(R.id.element_photo_capture));
        Intent camera = shadowOf(driver.activity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app names the output file in EXTRA_OUTPUT; the test writes a 1280x960 JPEG there, as
        // a camera would.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // No result data is passed, because the photo is already in the output file.
        shadowOf(driver.activity()).receiveResult(camera, Activity.RESULT_OK, null);
        driver.pump(500);

        ImageView image = (ImageView) view(R.id.element_photo_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The shown bitmap is 640x480, half of 1280x960 in each direction, so the aspect ratio is
        // kept.
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        driver.tap(view(R.id.element_photo_share));
        assertSharedImage();
    }

    @Test
    public void cancelledCameraLeavesNoPhoto() throws Exception {
        reachTaskAfterRailwayStation("Kamppi Chapel", 60.1695, 24.9365);
        driver.tap(view(R.id.element_photo_capture));
        Intent camera = shadowOf(driver.activity()).getNextStartedActivityForResult().intent;
        shadowOf(driver.activity()).receiveResult(camera, Activity.RESULT_CANCELED, null);
        driver.pump(500);
        assertEquals("Image picking canceled", ShadowToast.getTextOfLatestToast());
        // A cancelled capture leaves no photo image view at all, so view() finds nothing.
        assertNull(view(R.id.element_photo_image));
    }

    @Test
    public void recordedVideoIsUploadedAndItsCodeIsTheAnswer() throws Exception {
        byte[] video = recordAndUploadGreeting();
        // recordAndUploadGreeting clears the started services before its Upload tap, so this is
        // the service started by that tap.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadIntentService.class.getName(), service.getComponent().getClassName());
        String code = submittedVideoCode();
        runUploadService(service, code);
        assertArrayEquals(video, driver.server.uploadedVideo(code));
        // Once uploaded, the video is removed from the persisted queue, which is left as an empty
        // JSON array.
        assertEquals("[]", RuntimeEnvironment.getApplication()
                .getSharedPreferences("actiontrack.uploadqueue", Context.MODE_PRIVATE).getString("queue", null));
    }

    @Test
    public void queuedVideoIsUploadedAfterARestart() throws Exception {
        byte[] video = recordAndUploadGreeting();
        String code = submittedVideoCode();
        // Without a connection the upload ends its run, and the video stays queued.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        int port = driver.server.getPort();
        // With the server stopped, the service cannot upload, stops itself and leaves the video
        // queued; the server is restarted on the same port in the finally block.
        driver.server.stop();
        try {
            final UploadIntentService upload = Robolectric.buildService(UploadIntentService.class, first).create().startCommand(0, 1).get();
            assertTrue(driver.pumpUntil(() -> shadowOf(upload).isStoppedBySelf(), 10000));
        } finally {
            driver.server.start(port);
        }
        driver.controller.pause().stop().destroy();
        // The activity is destroyed and the list of started services cleared, so the next service
        // found can only come from the relaunch.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        driver.launch();
        // On launch the app starts the upload service again for the queued video.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadIntentService.class.getName(), service.getComponent().getClassName());
        runUploadService(service, code);
        assertArrayEquals(video, driver.server.uploadedVideo(code));
    }

    /** Records a video at Old Church Park and taps Upload; returns the recorded bytes. */
    private byte[] recordAndUploadGreeting() throws Exception {
        reachTaskAfterRailwayStation("Old Church Park (needs the harbour key)", 60.1655, 24.9395);
        driver.tap(view(R.id.element_record_video));
        Intent recorder = shadowOf(driver.activity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        // The recorder's result points at a cache file with known bytes, so the uploaded video can
        // be compared byte for byte.
        File recorded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.mp4");
        byte[] video = "a short greeting from the park".getBytes("UTF-8");
        Files.write(recorded.toPath(), video);
        shadowOf(driver.activity()).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        driver.pump(500);

        // After a recording, Upload is enabled and the button offers to record again.
        assertTrue(view(R.id.element_upload_video).isEnabled());
        assertNotNull(AppDriver.findText(AppDriver.string(R.string.view_task_record_again)));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        driver.tap(view(R.id.element_upload_video));
        // Waits for the done text before returning, so the caller's next steps run after the
        // upload step has finished.
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.general_done), 10000));
        return video;
    }

    /** Submits the task and returns the answer the server got for the video element. */
    private String submittedVideoCode() throws Exception {
        driver.click(AppDriver.string(R.string.view_task_submit));
        assertTrue(driver.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !driver.server.answers(mTeamId).isEmpty();
            }
        }, 20000));
        // The first answer's first element answer is the video element; its answer text is the
        // code the server files the uploaded video under.
        JsonNode answer = driver.server.answers(mTeamId).get(0).path("elementAnswers").get(0);
        assertEquals(110401, answer.path("taskElementId").asLong());
        return answer.path("answerObject").path("text").asText();
    }

    private void runUploadService(Intent intent, final String code) throws Exception {
        // Starts the service with flags 0 and start id 1, then polls until the server holds a
        // video under the code.
        Robolectric.buildService(UploadIntentService.class, intent).create().startCommand(0, 1);
        assertTrue(driver.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return driver.server.uploadedVideo(code) != null;
            }
        }, 20000));
    }

    private void assertSharedImage() throws Exception {
        Intent chooser = shadowOf(driver.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream's file is read and decoded, so an empty or broken file fails the check.
        byte[] shared = Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        assertNotNull(BitmapFactory.decodeByteArray(shared, 0, shared.length));
    }

    /** Starts the rally and walks to its first checkpoint, where the harbour key is granted. */
    private void startRallyAtSenateSquare() throws Exception {
        driver.launchToMainMenu();
        // nanoTime makes the team name differ on each run.
        mTeamId = driver.startCityRally("Media Team " + System.nanoTime());
        driver.moveTo(60.1694, 24.9521);
        await(AppDriver.string(R.string.view_task_pass));
        // The congratulations dialog may or may not appear, so it is waited for only 2 s and
        // dismissed if shown.
        if (driver.pumpUntilText(AppDriver.string(R.string.general_congratulations), 2000)) driver.click(AppDriver.string(R.string.general_ok));
    }

    private void await(String text) throws Exception {
        // On failure the message lists every visible text.
        assertTrue("no '" + text + "': " + AppDriver.texts(), driver.pumpUntilText(text, 10000));
    }

    /** From Senate Square: passes its task and the Railway Station's, picks the connection and walks there. */
    private void reachTaskAfterRailwayStation(String connection, double latitude, double longitude) throws Exception {
        startRallyAtSenateSquare();
        passTask();
        // The Railway Station checkpoint; its task is passed before the connection choice appears.
        driver.moveTo(60.171, 24.9414);
        await(AppDriver.string(R.string.view_task_pass));
        passTask();
        await(connection);
        driver.click(connection);
        driver.click(AppDriver.string(R.string.general_continue));
        // An OK dialog may follow the choice; it is dismissed if it shows within 2 s, and the pump
        // lets the map view settle before moving.
        if (driver.pumpUntilText(AppDriver.string(R.string.general_ok), 2000)) driver.click(AppDriver.string(R.string.general_ok));
        driver.pump(1000);
        driver.moveTo(latitude, longitude);
        // The task at the chosen place is reached when its Submit button shows.
        await(AppDriver.string(R.string.view_task_submit));
    }

    private void passTask() throws Exception {
        driver.click(AppDriver.string(R.string.view_task_pass));
        // Passing is confirmed with OK, and the 1 s pump lets the next step load.
        driver.click(AppDriver.string(R.string.general_ok));
        driver.pump(1000);
    }


}
