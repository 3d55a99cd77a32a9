/*
 * Background uploader that keeps pending uploads in shared preferences as a JSON array and posts
 * each one to the video API. Callers use enqueueUpload, which appends an entry and starts the
 * service; the service then works from the front of the queue, one multipart POST per entry,
 * removing an entry only after its request completes without throwing. The stored queue is the
 * only shared state, and every read parses it again from preferences instead of caching a list.
 */
package fi.fennovo.goteam.client.services;

import fi.fennovo.goteam.client.Config;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import fi.fennovo.goteam.client.Helpers;
import fi.fennovo.goteam.client.Log;
import fi.brivevo.httpclientandroidlib.client.HttpClient;
import fi.brivevo.httpclientandroidlib.client.methods.HttpPost;
import fi.brivevo.httpclientandroidlib.entity.mime.HttpMultipartMode;
import fi.brivevo.httpclientandroidlib.entity.mime.MultipartEntity;
import fi.brivevo.httpclientandroidlib.entity.mime.content.FileBody;
import fi.brivevo.httpclientandroidlib.entity.mime.content.StringBody;
import fi.brivevo.httpclientandroidlib.impl.client.DefaultHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadIntentService extends IntentService {
    private static final String TAG = UploadIntentService.class.getSimpleName();

    private static final String URL = Config.VIDEO_API_URL + "/video/upload";

    /**
     * Preference name and key under which the queue is kept as a JSON array of Upload objects.
     */
    private static final String PREFS = "actiontrack.uploadqueue";
    private static final String QUEUE = "queue";
    /**
     * Set in onCreate, which runs before any onHandleIntent call, so it is ready for the upload
     * loop.
     */
    private SharedPreferences prefs;

    public UploadIntentService() {
        // IntentService uses this name for its worker thread, where onHandleIntent runs.
        super(TAG);
    }

    /**
     * The entry is committed before the service starts, so it stays queued across restarts; if the
     * service is already busy, the new intent runs another pass after the current one.
     */
    public static void enqueueUpload(Context context, String code, String filePath) {
        final SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);

        final Upload upload = new Upload();
        upload.setCode(code);
        upload.setFilePath(filePath);

        addToQueue(pref, upload);

        context.startService(new Intent(context, UploadIntentService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Re-reads the stored queue each pass, so entries added during an upload are handled in
        // the same run. A failed upload ends the run and stays queued for the next start.
        while(filesInQueue()) {
            if(!uploadNextFile()) {
                break;
            }
        }
    }

    private boolean filesInQueue() {
        return getNextUpload() != null;
    }

    /**
     * Sends the head of the queue as a multipart form with fields filedata, code and token; true
     * means execute returned without throwing, and only then is the head dropped. The response
     * itself is not read.
     */
    private boolean uploadNextFile() {
        final Upload upload = getNextUpload();

        try {
            final HttpClient client = new DefaultHttpClient();
            final HttpPost post = new HttpPost(URL);

            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);
            entity.addPart("filedata", new FileBody(new File(upload.getFilePath())));
            entity.addPart("code", new StringBody(upload.getCode()));
            entity.addPart("token", new StringBody("YOUR_API_TOKEN"));

            post.setEntity(entity);

            client.execute(post);

            removeFromQueue(prefs, upload);
            return true;

        } catch (Throwable error) {
            Log.d(TAG, "error", error);
            return false;
        } finally {
            Log.d(TAG, "great success for file: " + upload.getFilePath() + " code: " + upload.getCode());
        }
    }

    /**
     * Parses the whole stored queue on each call and returns its first entry, or null when it is
     * empty.
     */
    private Upload getNextUpload() {
        List<Upload> queue = getUploadQueue(prefs);

        return queue.isEmpty() ? null : queue.get(0);
    }

    private static List<Upload> getUploadQueue(final SharedPreferences prefs) {
        // A missing key falls back to an empty JSON array, and a null parse result is also treated
        // as empty.
        final Upload[] queue = Helpers.toObjectList(prefs.getString(QUEUE, "[]"), Upload.class);

        // Copied into an ArrayList because Arrays.asList is fixed-size and add or remove would
        // throw UnsupportedOperationException.
        return queue == null ? new ArrayList<Upload>() : new ArrayList<Upload>(Arrays.asList(queue));
    }

    /**
     * Drops index 0, the entry just sent, since entries are only ever appended at the end; the
     * static lock keeps this read-modify-write from interleaving with addToQueue.
     */
    private static synchronized void removeFromQueue(final SharedPreferences prefs, Upload upload) {
        List<Upload> queue = getUploadQueue(prefs);

        queue.remove(0);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(QUEUE, Helpers.toJSON(queue));
        // commit writes synchronously, so the next getUploadQueue sees the shorter queue.
        editor.commit();
    }

    /**
     * Appends at the end, giving first-in first-out order, under the same class lock as
     * removeFromQueue.
     */
    private static synchronized void addToQueue(final SharedPreferences prefs, Upload upload) {
        List<Upload> queue = getUploadQueue(prefs);

        queue.add(upload);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(QUEUE, Helpers.toJSON(queue));
        editor.commit();
    }

    /**
     * Shape of one stored queue entry, written by Helpers.toJSON and read back by
     * Helpers.toObjectList.
     */
    private static class Upload {
        private String code;
        private String filePath;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
