/*
 * Tests TextTask and DownloadTask against a local HttpServer whose routes each exercise one case:
 * /text, /file, /busy, /post and a 404 for everything else. Each test starts tasks with
 * startParallel and then drives Robolectric's main looper through awaitMain until the expected
 * callbacks have been recorded. The handler records attempts per path and what /post received in
 * concurrent maps, which the test thread reads afterwards.
 */
package fi.brivevo.androidutilslib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fi.brivevo.androidutilslib.application.WorkApplication;
import fi.brivevo.androidutilslib.context.WorkContext;
import fi.brivevo.httpclientandroidlib.entity.StringEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = WorkApplication.class)
public class NetworkTaskTest {
    /**
     * Started fresh before each test and stopped after it.
     */
    private HttpServer mServer;
    private String mBase;
    private final WorkContext mWorkContext = new WorkContext();
    /**
     * Requests seen per path; these show how many tries a task made.
     */
    private final Map<String, AtomicInteger> mAttempts = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Method, Authorization, Content-Type and body of the last /post request.
     */
    private final Map<String, String> mReceived = new ConcurrentHashMap<String, String>();
    /**
     * Large enough to give the download several progress steps.
     */
    private final byte[] mFileBytes = new byte[50000];

    @Before
    public void setUp() throws IOException {
        // Byte i is i modulo 256, for example 256 gives 0 and 300 gives 44, so a shifted or
        // truncated copy fails the comparison.
        for (int i = 0; i < mFileBytes.length; i++) {
            mFileBytes[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; backlog 0 means the default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // putIfAbsent then get keeps one counter per path even when requests arrive at the
                // same time.
                mAttempts.putIfAbsent(path, new AtomicInteger());
                mAttempts.get(path).incrementAndGet();
                if (path.equals("/text")) {
                    // The body is ISO-8859-1 and declared as such, so the test only passes if
                    // TextTask decodes by the response charset.
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
                    respond(exchange, 200, "h\u00e4ll\u00f3".getBytes("ISO-8859-1"));
                } else if (path.equals("/file")) {
                    respond(exchange, 200, mFileBytes);
                } else if (path.equals("/busy")) {
                    respond(exchange, 503, new byte[0]);
                } else if (path.equals("/post")) {
                    mReceived.put("method", exchange.getRequestMethod());
                    mReceived.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
                    mReceived.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
                    mReceived.put("body", new String(readAll(exchange.getRequestBody()), "UTF-8"));
                    respond(exchange, 200, "ok".getBytes("UTF-8"));
                } else {
                    respond(exchange, 404, new byte[0]);
                }
            }
        });
        // mBase below needs the port chosen at start.
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        mServer.stop(0);
    }

    @Test
    public void textAndFileAreDeliveredOnMainThread() throws Exception {
        // The expected entries are the text, one main-thread flag from TextTask and one from
        // DownloadTask, three in all.
        final List<Object> results = new ArrayList<Object>();
        final List<Integer> progress = new ArrayList<Integer>();
        // A fresh directory, so the file count check below sees only what the download wrote.
        final File target = new File(Files.createTempDirectory("dl").toFile(), "data.bin");

        new TextTask(mWorkContext, mBase + "/text") {
            @Override
            protected void onFinishText(String text) {
                results.add(text);
                results.add(Looper.myLooper() == Looper.getMainLooper());
            }
        }.startParallel();
        new DownloadTask(mWorkContext, mBase + "/file", target) {
            @Override
            protected void onFinish() {
                results.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            protected void onProgress(int percent) {
                progress.add(percent);
            }
        }.startParallel();

        // Both tasks run at the same time; awaitMain waits for all three entries.
        awaitMain(results, 3);
        assertTrue(results.contains("h\u00e4ll\u00f3"));
        // All flags are true, so every callback ran on the main looper.
        assertFalse(results.contains(false));
        assertTrue(Arrays.equals(mFileBytes, Files.readAllBytes(target.toPath())));
        // The download leaves no other file beside the target.
        assertEquals(1, target.getParentFile().list().length);
        // The last progress report is 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void failuresReachOnErrorAfterTheTries() throws Exception {
        // One status code per failed task, collected in onError.
        final List<Integer> codes = new ArrayList<Integer>();
        for (String path : new String[] { "/busy", "/missing" }) {
            TextTask task = new TextTask(mWorkContext, mBase + path) {
                @Override
                protected void onError() {
                    codes.add(getHttpStatusCode());
                }
            };
            // Allows up to three tries per task.
            task.setTryCount(3);
            task.startParallel();
        }
        awaitMain(codes, 2);
        // getHttpStatusCode in onError reports the last response's status.
        assertTrue(codes.containsAll(Arrays.asList(503, 404)));
        // 5xx is tried again, 4xx is not.
        assertEquals(3, mAttempts.get("/busy").get());
        // /missing got exactly one request.
        assertEquals(1, mAttempts.get("/missing").get());

        // A cancelled task delivers nothing.
        TextTask cancelled = new TextTask(mWorkContext, mBase + "/text") {
            @Override
            protected void onFinishText(String text) {
                codes.add(200);
            }
        };
        // The task is cancelled right after it starts, while its request may still be under way.
        cancelled.startParallel();
        cancelled.cancel();
        // The pause gives the worker time to finish. The idle then runs any delivery it had
        // posted, so the size check below would catch one.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Still only the two codes from the failing tasks.
        assertEquals(2, codes.size());
    }

    @Test
    public void postSendsBasicAuthAndEntity() throws Exception {
        final List<Object> results = new ArrayList<Object>();
        // One task covers the method, the authentication and the body at once.
        TextTask task = new TextTask(mWorkContext, mBase + "/post") {
            @Override
            protected void onFinishText(String text) {
                results.add(text);
            }
        };
        // The non-ASCII character checks that the body is sent as UTF-8; the server decodes it as
        // UTF-8.
        StringEntity entity = new StringEntity("{\"name\":\"J\u00e4rvi\"}", "utf-8");
        entity.setContentType("application/json; charset=utf-8");
        task.setHttpEntity(entity);
        task.setHttpMethod(NetworkTask.HttpMethod.POST);
        // PreAuth.Basic makes the first request carry the Authorization header, with no prior
        // challenge.
        task.setHttpAuth("client", "secret", NetworkTask.PreAuth.Basic);
        task.startParallel();

        awaitMain(results, 1);
        assertEquals("ok", results.get(0));
        assertEquals("POST", mReceived.get("method"));
        // The exact Basic header value expected for the credentials above.
        assertEquals("Basic Y2xpZW50OnNlY3JldA==", mReceived.get("auth"));
        assertEquals("application/json; charset=utf-8", mReceived.get("type"));
        // The body arrives byte for byte as given.
        assertEquals("{\"name\":\"J\u00e4rvi\"}", mReceived.get("body"));
    }

    /** Idles the main looper until the list has the given size, for at most 10 s. */
    private static void awaitMain(List<?> list, int size) throws InterruptedException {
        // Callbacks posted to the main looper run only when the test idles it. The loop therefore
        // idles every 10 ms until enough entries exist or 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        while (list.size() < size && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails on a timeout and also when more entries than expected arrived.
        assertEquals(size, list.size());
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer treats length -1 as "no body" and 0 as chunked, so an empty body must be sent
        // as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the body stream completes the exchange.
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Reads until end of stream, whatever the request's length.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
