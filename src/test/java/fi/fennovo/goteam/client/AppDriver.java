/*
 * Runs the real MainActivity under Robolectric against one GoTeamServer shared by the whole JVM;
 * the server is started and its URLs are put into system properties before any app class reads
 * them. A test launches the app, then alternates screen actions (click, tap, type, moveTo,
 * scanQrCode) with pumps of the main looper, which advance app time and run whatever has become
 * due. Every screen lookup goes through visibleViews, which walks the shown window roots in order,
 * activity first and then dialogs. A lookup that keeps its last match therefore returns the
 * top-most one. As a JUnit rule it closes the activity held in controller after each test.
 */
package fi.fennovo.goteam.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import fi.fennovo.goteam.client.fragments.main_menu.MainMenuFragment;
import fi.fennovo.goteam.stub.GoTeamServer;

/**
 * Runs the app as Android would, against the stand-in server: launch, pump the main looper, read and
 * tap the screen. A test holds it as a @Rule, so that the app it launched is closed within the test.
 */
public class AppDriver extends ExternalResource {

    /** One server for the whole run: Config reads its address once, when the app's classes load. */
    private static GoTeamServer sServer;

    /**
     * The same instance as sServer. Tests use it to seed server state and to read it back.
     */
    public final GoTeamServer server;
    /**
     * Set by each launch(). A second launch replaces it, so after() only closes the latest
     * activity, and a test that launches twice must close the earlier one itself.
     */
    public ActivityController<MainActivity> controller;

    public AppDriver() {
        server = server();
    }

    /**
     * Synchronized so that two first calls cannot start two servers. The properties are set once
     * per JVM, after start has returned. The server is never stopped here; a test that stops it
     * must start it again on the same port, because the URLs cannot change once Config has read
     * them.
     */
    public static synchronized GoTeamServer server() {
        if (sServer == null) {
            sServer = new GoTeamServer(new File("stubs/data"));
            try {
                sServer.start(0);
            } catch (IOException e) {
                // Wrapped unchecked so that the constructor and the static callers need not
                // declare IOException.
                throw new IllegalStateException(e);
            }
            System.setProperty("goteam.masterInfoUrl", sServer.masterInfoUrl());
            System.setProperty("goteam.videoApiUrl", sServer.videoApiUrl());
        }
        return sServer;
    }

    /** Closes the app as the user would; its timers and loops would otherwise go on into the next test. */
    @Override
    protected void after() {
        // Does nothing when the test never launched, or when the activity was already destroyed
        // within the test. Pause, stop, destroy is the lifecycle order of a user leaving the app.
        if (controller != null && !activity().isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Returns once setup() has taken the activity through create, start and resume and made it
     * visible. Server answers, the splash and the dialogs still need pumping.
     */
    public MainActivity launch() {
        // The event bus is static: subscribers that earlier tests' apps left behind must not hear this app's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Robolectric has no media provider, which the camera intents' file outputs are scanned by.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // The launcher intent carries the action and category the home screen would use, so the
        // activity starts as it does on a device.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fi.fennovo.goteam.client");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    /** Launches, accepts the caution dialog and waits for the main menu. */
    public MainActivity launchToMainMenu() throws Exception {
        launch();
        // The 20 s limit is wall time. Each pump step advances 100 ms of app time, so up to about
        // 2000 steps, roughly 200 s of app timers, can run before this gives up.
        if (!pumpUntilText(string(R.string.warning_dialog_button_text), 20000)) throw new AssertionError("no caution dialog: " + texts());
        click(string(R.string.warning_dialog_button_text));
        // Both parts are needed: the main container already holds the menu while the splash still
        // covers it.
        if (!pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MainMenuFragment
                        && activity().getSupportFragmentManager().findFragmentById(R.id.splash_fragment) == null;
            }
        }, 20000)) throw new AssertionError("no main menu: " + texts());
        return activity();
    }

    /** From the main menu: the New tab, the activity's tile, Download, and Start now once it is ready. */
    public void downloadAndStart(final String activityName) throws Exception {
        // Every click pumps 200 ms. The tile may need scrolling, because a list or grid has views
        // only for the rows on screen.
        click(string(R.string.main_menu_tab_new_activity));
        // The result is not checked here; if the tile never appears, click(activityName) fails and
        // reports the screen's texts.
        pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scrollToText(activityName) != null;
            }
        }, 10000);
        click(activityName);
        if (!pumpUntilText(string(R.string.general_download), 10000)) throw new AssertionError("no description: " + texts());
        click(string(R.string.general_download));
        // The Start now button appears only after the download has finished, hence the longer 20 s
        // wait.
        if (!pumpUntilText(string(R.string.download_start_now), 20000)) throw new AssertionError("no download: " + texts());
        click(string(R.string.download_start_now));
    }

    /** Types into the visible text field (the last one when there are several, i.e. the top-most window's). */
    public void type(String text) {
        // Window order puts dialogs after the activity, so the last EditText found belongs to the
        // top-most window. setText replaces the whole content at once instead of typing key by
        // key.
        EditText field = null;
        for (View v : visibleViews()) if (v instanceof EditText) field = (EditText) v;
        if (field == null) throw new AssertionError("no text field: " + texts());
        field.setText(text);
    }

    /**
     * Resolved with the app's own resources and locale, so tests match the texts the screen really
     * shows.
     */
    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public MainActivity activity() {
        // Throws NullPointerException until launch() has set controller.
        return controller.get();
    }

    /** Runs the main looper (100 ms of app time a step) until the condition holds; false on time-out. */
    public boolean pumpUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The time-out is wall time, but each step advances the main looper's clock by 100 ms and
        // runs what is due. The condition is checked only after a step, never before the first
        // one. The 10 ms sleep gives real time to threads off the main looper, such as server
        // calls, to post their results. Example: 10000 ms allows at most 1000 steps, up to 100 s
        // of app time, and fewer when steps are slow.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    public boolean pumpUntilText(final String text, long timeoutMs) throws Exception {
        return pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(text) != null;
            }
        }, timeoutMs);
    }

    /**
     * Advances app time by exactly appMs and runs everything due by then. It does not wait for
     * background threads.
     */
    public void pump(long appMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMs));
    }

    /**
     * Depth first, parent before children. A hidden view is pruned together with its subtree, so a
     * VISIBLE child inside a GONE or INVISIBLE parent is never listed.
     */
    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Order is window order, then tree order within each window. A later entry is drawn above an
     * earlier one.
     */
    public static List<View> visibleViews() {
        List<View> out = new ArrayList<View>();
        for (View root : rootViews()) collect(root, out);
        return out;
    }

    /** The shown windows, the activity first, dialogs after it. */
    public static List<View> rootViews() {
        List<View> roots = new ArrayList<View>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            // A window root made invisible, such as the decor view of a stopped activity, drops
            // out of every lookup along with all of its views.
            if (v.getVisibility() == View.VISIBLE) roots.add(v);
        }
        return roots;
    }

    /** Every text that a visible TextView (buttons and edits included) shows. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (View v : visibleViews()) {
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                // Texts are trimmed and blank ones are skipped, so the list in failure messages
                // shows only readable content.
                if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
            }
        }
        return texts;
    }

    /** The top-most visible view with the id; null if none. */
    public static View view(int id) {
        View found = null;
        for (View v : visibleViews()) {
            // The match is overwritten on every hit, so the last match, the one from the top-most
            // window, wins.
            if (v.getId() == id) found = v;
        }
        return found;
    }

    /**
     * Matches the whole trimmed text, ignoring case: "ok" finds a button showing "OK" but not one
     * showing "OK!". The last match wins, as in view(id).
     */
    public static TextView findText(String text) {
        TextView found = null;
        for (View v : visibleViews()) {
            if (v instanceof TextView && ((TextView) v).getText() != null
                    && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) found = (TextView) v;
        }
        return found;
    }

    /** Taps the top-most visible view showing the text. */
    public void click(String text) {
        TextView view = findText(text);
        // The message lists every text on screen, so a failing step shows what was there instead.
        if (view == null) throw new AssertionError("no '" + text + "' on screen: " + texts());
        tap(view);
    }

    /** Taps a view as a finger would: the view itself, its clickable parent, or the list row it stands in. */
    public void tap(View view) {
        // Climbs to the nearest clickable ancestor, but stops below an AdapterView. Example: a
        // TextView in a non-clickable list row climbs to the row and stops there, because the
        // row's parent is the list.
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        // A list row is clicked through the list, so the list's OnItemClickListener gets the row's
        // position and id, which a plain performClick on the row would not deliver.
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        // 200 ms of app time lets the tap's immediate effects, such as dialogs and fragment
        // transactions, show before the next lookup.
        pump(200);
    }

    /** Draws every shown window, dialogs centred over the activity, into a PNG. */
    public static void screenshot(File file) throws Exception {
        List<View> roots = rootViews();
        // Needs at least one shown window. The activity's window sets the size of the picture;
        // Math.max(1, ...) keeps createBitmap from getting a zero size before layout.
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View view : visibleViews()) {
            // Robolectric runs view animations without drawing, so removed views would stay drawn.
            if (view instanceof ViewGroup) ((ViewGroup) view).clearDisappearingChildren();
        }
        for (View root : roots) {
            canvas.save();
            // Example: a 600 px wide dialog over a 720 px wide activity is shifted right by (720 -
            // 600) / 2 = 60 px.
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        // Creates the target directory if it is missing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Scrolls the visible lists and grids row by row until a view shows the text (rows off the screen have no views); null if none does. */
    public TextView scrollToText(String text) {
        // The views are collected once. Each AbsListView is stepped through positions 0 to count -
        // 1 with 100 ms of pumping each, stopping as soon as the text shows, so a list is left
        // scrolled to where the text appeared.
        for (View v : visibleViews()) {
            if (!(v instanceof android.widget.AbsListView)) continue;
            android.widget.AbsListView list = (android.widget.AbsListView) v;
            for (int i = 0; i < list.getCount() && findText(text) == null; i++) {
                list.setSelection(i);
                pump(100);
            }
        }
        return findText(text);
    }

    /**
     * Kept per driver, so fix times only ever rise within one test.
     */
    private long mLastFixTime;

    /** A GPS fix at the place, as the device's GPS reports it. */
    public void moveTo(double latitude, double longitude) {
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        // The app drops a fix that is not newer than the last one.
        mLastFixTime = Math.max(mLastFixTime + 1, System.currentTimeMillis());
        fix.setTime(mLastFixTime);
        // Robolectric drops a fix that comes sooner, by this clock, than the listener's interval.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        // One second of app time lets the app's location listeners handle the fix.
        pump(1000);
    }

    /**
     * From the main menu: downloads and starts the Helsinki City Rally as a new team, walks into its
     * start area, has the game master let the team start and waits for the way to Senate Square.
     * Returns the team's id on the server.
     */
    public long startCityRally(String teamName) throws Exception {
        downloadAndStart("Helsinki City Rally");
        // The team-name dialog is up once its OK shows.
        awaitText(string(R.string.general_ok));
        type(teamName);
        click(string(R.string.general_ok));
        awaitText(string(R.string.state_owts_map_to_start));
        moveTo(60.1677, 24.946);
        // The last id the server lists for activity 1001 is taken as the team this call just
        // created.
        List<Long> teams = server.teamIds(1001);
        long teamId = teams.get(teams.size() - 1);
        server.setLaunched(teamId, true);
        // This instruction shows only after the server lets the team start.
        awaitText("Climb the steps.");
        return teamId;
    }

    private void awaitText(String text) throws Exception {
        if (!pumpUntilText(text, 20000)) throw new AssertionError("no '" + text + "': " + texts());
    }

    /** Taps the header QR button and lets the camera read the code: the scanner gets it as its decoder hands it on. */
    public void scanQrCode(String code) {
        // The camera is skipped: the code goes straight to the resumed scanner fragment's
        // onScanResult, the entry point its decoder uses.
        tap(activity().findViewById(R.id.activity_qr_code));
        fi.fennovo.goteam.client.fragments.QRCodeScannerFragment scanner =
                shownFragment(activity().getSupportFragmentManager(), fi.fennovo.goteam.client.fragments.QRCodeScannerFragment.class);
        if (scanner == null) throw new AssertionError("no QR scanner: " + texts());
        scanner.onScanResult(code, com.google.zxing.BarcodeFormat.QR_CODE);
        pump(1000);
    }

    /** The resumed fragment of the type, child fragments searched too; null if none. */
    public static <T> T shownFragment(android.support.v4.app.FragmentManager manager, Class<T> type) {
        // Searches depth first and checks a fragment before its children. Null and non-resumed
        // fragments are skipped together with all their children.
        if (manager.getFragments() == null) return null;
        for (android.support.v4.app.Fragment fragment : manager.getFragments()) {
            if (fragment == null || !fragment.isResumed()) continue;
            if (type.isInstance(fragment)) return type.cast(fragment);
            T found = shownFragment(fragment.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

}
