/*
 * Drives the app end to end under Robolectric against the GoTeamServer that AppDriver runs,
 * checking that settings chosen in the main menu or in a running activity's overlay menu take
 * effect at once and survive a restart, and that themes are fetched, layered over each other and
 * cached. A restart is a full pause, stop and destroy of driver.controller followed by another
 * launchToMainMenu, so whatever shows afterwards had to be stored by the app. The theme checks
 * compare view background colours and decoded bitmaps with the image files under stubs/data/files,
 * through the helpers colorOf, bitmapOf and image. Native graphics mode gives the bitmaps real
 * pixels for sameAs to compare.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import fi.fennovo.goteam.client.AppDriver;
import fi.fennovo.goteam.client.MainActivity;
import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.stub.GoTeamServer;

/** Settings (language, units, sounds) and themes, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsThemeJobsTest {

    /**
     * JUnit applies this rule around every test; its controller, server and lookup helpers serve
     * all the steps of one test.
     */
    @Rule
    public final AppDriver driver;

    public SettingsThemeJobsTest() throws Exception {
        driver = new AppDriver();
    }

    @Test
    public void settingsFromTheMainMenuBarAreKeptAcrossARestart() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        // The first bottom bar item opens the settings page; only this page shows the version
        // line, which the second test finds missing from the overlay menu's settings.
        driver.tap(((ViewGroup) activity.findViewById(R.id.main_menu_bottom_bar_item_container)).getChildAt(0));
        assertNotNull(AppDriver.findText("SETTINGS"));
        assertNotNull(AppDriver.findText("3.3.2"));

        // The second entry of the languages list re-texts the open page immediately, which is why
        // the translated header and labels can be found without reopening it.
        driver.tap(((ViewGroup) view(R.id.settings_languages)).getChildAt(1));
        assertNotNull(AppDriver.findText("ASETUKSET"));
        assertNotNull(AppDriver.findText("Käytä maileja"));
        assertNotNull(AppDriver.findText("Koti"));
        // Both switches are flipped from their defaults: after the restart miles reads checked and
        // sounds unchecked, so the defaults were miles off and sounds on.
        driver.tap(view(R.id.settings_miles));
        driver.tap(view(R.id.settings_sounds));
        driver.tap(view(R.id.component_header_close_button));
        // Closing the header removes the settings page, so the id no longer resolves to a view.
        assertNull(view(R.id.settings_miles));

        // Destroying the activity means the next launch builds a new one that must read the
        // language and switches back from storage.
        driver.controller.pause().stop().destroy();
        activity = driver.launchToMainMenu();
        // The main menu is still in the chosen language after the relaunch.
        assertNotNull(AppDriver.findText("Koti"));
        driver.tap(((ViewGroup) activity.findViewById(R.id.main_menu_bottom_bar_item_container)).getChildAt(0));
        assertNotNull(AppDriver.findText("ASETUKSET"));
        assertTrue(((CompoundButton) view(R.id.settings_miles)).isChecked());
        assertFalse(((CompoundButton) view(R.id.settings_sounds)).isChecked());
    }

    @Test
    public void settingsInTheActivityMenuReTextSwitchUnitsAndSilenceArrival() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        // A name unique to this run keeps the new team apart from teams made by earlier runs on
        // the same server.
        driver.startCityRally("Quiet Team " + System.nanoTime());

        driver.tap(activity.findViewById(R.id.activity_extender));
        // Before any setting changes, the distance shows in metres with a point as the decimal
        // separator.
        assertEquals("0.0 m", ((TextView) activity.findViewById(R.id.over_menu_distance)).getText().toString());
        driver.tap(activity.findViewById(R.id.over_menu_settings));
        assertNull(AppDriver.findText("3.3.2"));
        driver.tap(((ViewGroup) activity.findViewById(R.id.settings_languages)).getChildAt(1));
        assertNotNull(AppDriver.findText("Kieli"));
        driver.tap(activity.findViewById(R.id.settings_miles));
        driver.tap(activity.findViewById(R.id.settings_sounds));
        // Leaving the settings page for the info page and pumping gives the overlay time to redraw
        // the distance with the new settings.
        driver.tap(activity.findViewById(R.id.over_menu_info));
        driver.pump(1000);
        // The same zero distance is now in feet with a comma separator: both the unit switch and
        // the language change reached the formatting.
        assertEquals("0,0 ft", ((TextView) activity.findViewById(R.id.over_menu_distance)).getText().toString());
        driver.tap(activity.findViewById(R.id.over_menu_dismiss));

        // Arrival sounds and vibrates only with sounds on.
        driver.moveTo(60.1694, 24.9521);
        // Arriving at Senate Square opens its task; waiting for the pass button shows the arrival
        // has been handled.
        await(AppDriver.string(R.string.view_task_pass));
        // The shadow Vibrator recorded no vibration time at all, because sounds were switched off
        // above.
        assertEquals(0, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void themesAreFetchedLayeredShownAndCached() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        // Before any activity is opened, the main menu already wears both layers of theme.
        assertMainMenuThemed(activity);
        driver.click(AppDriver.string(R.string.main_menu_tab_new_activity));
        await("Töölö Museum Trail");
        driver.click("Töölö Museum Trail");
        // The activity's own theme lies over the server group's.
        assertEquals(Color.parseColor("#6b3fa0"), colorOf(awaitView(R.id.fragment_description_header)));
        // The background image also comes from the activity's theme, not from the one shown in the
        // main menu.
        assertTrue(bitmapOf(view(R.id.fragment_description_background)).sameAs(image("theme9-background.png")));

        driver.controller.pause().stop().destroy();
        // The port is kept so the server can be brought back on the same address and later tests
        // still reach it.
        GoTeamServer server = AppDriver.server();
        int port = server.getPort();
        server.stop();
        try {
            // With the server stopped, the relaunched main menu can only be themed from what the
            // app cached on the first launch.
            assertMainMenuThemed(driver.launchToMainMenu());
        } finally {
            server.start(port);
        }
    }

    @Test
    public void themeTheServerLacksFallsBackToTheDefault() throws Exception {
        // removeTheme hands back the removed JSON so that finally can put the same theme back for
        // later tests.
        JsonNode appTheme = driver.server.removeTheme(7);
        try {
            MainActivity activity = driver.launchToMainMenu();
            // The tab colour is unchanged because it comes from the server group's theme, which is
            // still there; only the mobile-app theme's items are gone.
            assertEquals(Color.parseColor("#0072c6"), colorOf(activity.findViewById(R.id.main_menu_tabs)));
            // Without the mobile-app theme the menu shows the default search and join-code items
            // instead of the themed item.
            assertNotNull(AppDriver.findText(AppDriver.string(R.string.main_menu_search_activities)));
            assertNotNull(AppDriver.findText(AppDriver.string(R.string.main_menu_scan_join_code)));
            assertNull(AppDriver.findText("About Helsinki"));
            // The second default bottom bar item opens an outside page, seen as the data of the
            // next started activity.
            driver.tap(((ViewGroup) activity.findViewById(R.id.main_menu_bottom_bar_item_container)).getChildAt(1));
            assertEquals("http://www.vendor.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            driver.server.putTheme(appTheme);
        }
    }

    /** Menu and bar items from the mobile-app theme, colours and images from the server group's. */
    private void assertMainMenuThemed(MainActivity activity) throws Exception {
        assertEquals(Color.parseColor("#0072c6"), colorOf(activity.findViewById(R.id.main_menu_tabs)));
        assertTrue(bitmapOf(activity.findViewById(R.id.main_menu_header_logo)).sameAs(image("theme8-logo.png")));
        assertTrue(bitmapOf(activity.findViewById(R.id.main_menu_header_background)).sameAs(image("theme8-header.png")));
        assertTrue(bitmapOf(activity.findViewById(R.id.main_menu_background)).sameAs(image("theme8-background.png")));
        assertNotNull(AppDriver.findText("About Helsinki"));
        // The themed bottom bar holds exactly two items.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.main_menu_bottom_bar_item_container)).getChildCount());
    }

    private void await(String text) throws Exception {
        // pumpUntilText gives up after 10 s; the message then lists the texts that were visible,
        // to show where the app stopped.
        assertTrue("no '" + text + "': " + AppDriver.texts(), driver.pumpUntilText(text, 10000));
    }

    private View awaitView(final int id) throws Exception {
        // Polls until a view with the id exists, for up to 10 s, and then returns that view.
        assertTrue("no view: " + AppDriver.texts(), driver.pumpUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(id) != null;
            }
        }, 10000));
        return view(id);
    }

    private static int colorOf(View view) {
        // A background that is not a ColorDrawable throws ClassCastException, failing the test.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static Bitmap bitmapOf(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    private static Bitmap image(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from a directory
        // that holds stubs/data/files.
        byte[] data = Files.readAllBytes(new File("stubs/data/files/" + name).toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

}
