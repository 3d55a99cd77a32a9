/*
 * Runs an HTTP request on a shared pool of daemon threads and hands the outcome back through a
 * main-looper Handler. startParallel registers the task with its WorkContext and queues runTries,
 * which buffers the request body once and calls tryOnce per attempt. tryOnce sends the request and
 * gives a 2xx body to the subclass's readBody; deliver posts the result to onResult, or posts
 * onError. Status, cancel flag and open connection are volatile because both threads touch them,
 * and the setters must be called before startParallel.
 */
package fi.brivevo.androidutilslib.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import fi.brivevo.androidutilslib.config.AndroidUtilsLibConfig;
import fi.brivevo.androidutilslib.context.WorkContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One HTTP request over HttpURLConnection, run on a background thread. Every callback (onDownloadBytes,
 * onProgress, the finish callback of the subclass, onError) is delivered on the main thread, and none
 * after cancel().
 */
public abstract class NetworkTask {
    public enum HttpMethod {
        GET, POST, PUT
    }

    /** Preemptive authentication: the credentials go with the first request, without a 401 first. */
    public enum PreAuth {
        Basic
    }

    private static final int BUFFER_SIZE = 8192;

    /**
     * Cached pool: idle threads are reused and a new one is made when all are busy, so parallel
     * tasks never queue behind each other; daemon threads do not keep the process alive.
     */
    private static final Executor sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "NetworkTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final WorkContext mWorkContext;
    private final String mUrl;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private HttpMethod mHttpMethod = HttpMethod.GET;
    private int mTryCount = 1;
    private int mTimeout = 30 * 1000;
    private String mAuthorization;
    private HttpEntity mHttpEntity;

    /**
     * Written on the worker thread and read through getHttpStatusCode on any thread.
     */
    private volatile int mHttpStatusCode = -1;
    private volatile boolean mCancelled;
    /**
     * The connection of the running attempt, so cancel on the main thread can disconnect it and
     * unblock a worker stuck in connect or read.
     */
    private volatile HttpURLConnection mConnection;
    // Used by the worker thread only.
    private int mContentLength;
    /**
     * Last percent reported; reset to -1 at the start of each attempt in tryOnce.
     */
    private int mLastPercent;

    protected NetworkTask(WorkContext workContext, String url) {
        mWorkContext = workContext;
        mUrl = url;
    }

    public void setHttpMethod(HttpMethod method) {
        mHttpMethod = method;
    }

    /** Total number of attempts; I/O failures and 5xx answers are tried again. */
    public void setTryCount(int tryCount) {
        // Zero and negative values mean a single attempt.
        mTryCount = Math.max(1, tryCount);
    }

    /** Connect and read timeout of each attempt, in ms. */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setHttpAuth(String user, String password, PreAuth preAuth) {
        // Basic is the only scheme.
        byte[] credentials = (user + ":" + password).getBytes(Charset.forName("UTF-8"));
        // The header is built once here and sent with every attempt; NO_WRAP keeps the Base64 on
        // one line, as a header value needs.
        mAuthorization = "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }

    /** Request body of a POST or PUT, sent with the entity's Content-Type. */
    public void setHttpEntity(HttpEntity entity) {
        mHttpEntity = entity;
    }

    public String getFullUrl() {
        return mUrl;
    }

    /** Status of the last answer, or -1 when no answer was read (I/O failure or timeout). */
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    /** Starts the request on the shared thread pool and returns at once. Call on the main thread. */
    public void startParallel() {
        // Registered before the work is queued, so WorkContext.onDestroy can cancel the task even
        // before its first attempt starts.
        if (mWorkContext != null) {
            mWorkContext.addTask(this);
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runTries();
            }
        });
    }

    /** Aborts the request; nothing is delivered afterwards. Call on the main thread. */
    public void cancel() {
        // Set first so the retry loop and copyBody stop and callbacks already posted are dropped
        // by post.
        mCancelled = true;
        HttpURLConnection connection = mConnection;
        // Disconnecting makes a blocked connect or read on the worker throw, ending the attempt at
        // once instead of at the timeout.
        if (connection != null) {
            connection.disconnect();
        }
        if (mWorkContext != null) {
            mWorkContext.removeTask(this);
        }
    }

    /** A chunk of the answer body has arrived. */
    protected void onDownloadBytes() {
    }

    /** The request failed after all tries. */
    protected void onError() {
    }

    /** Download progress 0-100, when the answer has a Content-Length. */
    protected void onProgress(int percent) {
    }

    /** Reads the body of a 2xx answer on the worker thread (through copyBody); the result goes to onResult. */
    protected abstract Object readBody(InputStream in, String charset) throws IOException;

    /** Delivers the result of readBody on the main thread. */
    protected abstract void onResult(Object result);

    /** Copies the answer body, reporting each chunk and the progress to the main thread. */
    protected void copyBody(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            // Checked after each read, so a cancel stops the download within one buffer; the throw
            // ends the attempt like any I/O failure, and the loop then exits on the flag.
            if (mCancelled) {
                throw new InterruptedIOException("cancelled");
            }
            out.write(buffer, 0, count);
            total += count;
            // Example: Content-Length 20000 and a first chunk of 8192 give 8192*100/20000 = 40;
            // min caps it at 100 if more arrives than declared. Without a Content-Length, percent
            // stays -1, equal to the initial mLastPercent, so onProgress is never called while
            // onDownloadBytes still is.
            final int percent = mContentLength > 0 ? (int) Math.min(100, total * 100 / mContentLength) : -1;
            final boolean newPercent = percent != mLastPercent;
            mLastPercent = percent;
            // percent and newPercent are final copies, so the posted runnable sees this chunk's
            // values and not later ones.
            post(new Runnable() {
                @Override
                public void run() {
                    onDownloadBytes();
                    if (newPercent) {
                        onProgress(percent);
                    }
                }
            });
        }
    }

    private void runTries() {
        // The entity is written out once, so every attempt sends the same bytes.
        byte[] body = null;
        String contentType = null;
        if (mHttpEntity != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                mHttpEntity.writeTo(out);
                body = out.toByteArray();
            } catch (IOException e) {
                log("cannot write the body of " + mUrl, e);
                // A body that cannot be written fails the task before any attempt, leaving the
                // status at -1.
                deliver(false, null);
                return;
            }
            Header header = mHttpEntity.getContentType();
            contentType = header != null ? header.getValue() : null;
        }
        // Example with setTryCount(3): 503, 503, 503 makes three attempts and then onError; a 404
        // stops after the first; an IOException and then a 200 delivers the result. A cancel ends
        // the loop before the next attempt.
        for (int tries = 1; !mCancelled; tries++) {
            try {
                Object result = tryOnce(body, contentType);
                // A null from readBody would be taken for a non-2xx answer, so readBody returns a
                // non-null object.
                if (result != null) {
                    deliver(true, result);
                    return;
                }
                // A status other than 2xx: only server errors are worth another try.
                if (mHttpStatusCode < 500) {
                    break;
                }
            } catch (IOException e) {
                // A failed attempt has no answer, so a status from an earlier attempt is cleared.
                mHttpStatusCode = -1;
                log("try " + tries + " of " + mUrl + " failed", e);
            }
            if (tries >= mTryCount) {
                break;
            }
        }
        // Reached when tries run out, on a non-2xx status below 500, or on cancel; after a cancel
        // post drops this delivery.
        deliver(false, null);
    }

    /** One attempt; returns the result of readBody, or null for a status other than 2xx. */
    private Object tryOnce(byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        // Published before connecting so cancel can disconnect this attempt.
        mConnection = connection;
        try {
            connection.setConnectTimeout(mTimeout);
            connection.setReadTimeout(mTimeout);
            connection.setRequestMethod(mHttpMethod.name());
            if (mAuthorization != null) {
                connection.setRequestProperty("Authorization", mAuthorization);
            }
            if (mHttpMethod != HttpMethod.GET) {
                // Without an entity the body is empty (Content-Length: 0).
                byte[] data = body != null ? body : new byte[0];
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                connection.setDoOutput(true);
                // Streams exactly data.length bytes without buffering and sets Content-Length to
                // that number.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            mHttpStatusCode = connection.getResponseCode();
            if (mHttpStatusCode < 200 || mHttpStatusCode >= 300) {
                log(mHttpMethod + " " + mUrl + " --> " + mHttpStatusCode, null);
                return null;
            }
            // -1 when the answer has no Content-Length; copyBody reads it for the percent.
            mContentLength = connection.getContentLength();
            mLastPercent = -1;
            InputStream in = connection.getInputStream();
            try {
                // Any IOException from readBody, including the one copyBody throws on cancel,
                // reaches runTries as a failed attempt.
                return readBody(in, charsetOf(connection.getContentType()));
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, so the connection is released and cancel no longer sees it once
            // the attempt ends.
            connection.disconnect();
            mConnection = null;
        }
    }

    private void deliver(final boolean success, final Object result) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mWorkContext != null) {
                    // Removed on the main thread, where WorkContext is used, before the callback
                    // runs.
                    mWorkContext.removeTask(NetworkTask.this);
                }
                if (success) {
                    onResult(result);
                } else {
                    onError();
                }
            }
        });
    }

    /** Runs on the main thread unless the task has been cancelled by then. */
    private void post(final Runnable runnable) {
        // The flag is checked when the runnable runs, so runnables already queued when cancel is
        // called are skipped too.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) {
                    runnable.run();
                }
            }
        });
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                // Case-insensitive match of the first 8 characters; example: text/html;
                // Charset="ISO-8859-1" yields ISO-8859-1 once quotes and spaces are stripped.
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    return param.substring(8).replace("\"", "").trim();
                }
            }
        }
        // No Content-Type or no charset parameter gives null, and the subclass picks its default.
        return null;
    }

    private static void log(String message, Throwable error) {
        if (AndroidUtilsLibConfig.Task.ENABLE_LOGGING) {
            Log.d(AndroidUtilsLibConfig.Task.DEFAULT_LOG_TAG, message, error);
        }
    }
}
