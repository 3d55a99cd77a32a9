/*
 * Covers start-up: the caution dialog leads to the main menu, whose New tab lists the server's
 * activities. A refused phone permission still gives the app a device id. With the server down the
 * app shows a no-connection dialog, and Retry recovers once the server is back.
 */
package fi.fennovo.goteam.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.fennovo.goteam.client.utilities.DeviceId;
import fi.fennovo.goteam.stub.GoTeamServer;

/** Launch against the stand-in server: caution dialog, main menu, the server's activities; no connection and Retry. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void mainMenuShowsTheServersActivitiesOnTheNewTab() throws Exception {
        MainActivity activity = driver.launchToMainMenu();
        driver.click(AppDriver.string(R.string.main_menu_tab_new_activity));
        // The pager's item 1 is the New tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.main_menu_pager)).getCurrentItem());
        assertTrue(driver.pumpUntilText("Helsinki City Rally", 10000));
        assertTrue(driver.pumpUntilText("Töölö Museum Trail", 10000));
    }

    @Test
    public void startsWhenThePhonesDeviceIdIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without READ_PHONE_STATE the phone's device id cannot be read, yet the app must still
        // come up with an id.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        driver.launchToMainMenu();
        assertNotNull(DeviceId.deviceId());
    }

    @Test
    public void noConnectionDialogRetriesUntilTheServerAnswers() throws Exception {
        GoTeamServer server = AppDriver.server();
        int port = server.getPort();
        // Stopped, not replaced: the app's URLs were fixed when Config read them, so the server
        // must come back on the same port.
        server.stop();
        try {
            driver.launch();
            assertTrue(driver.pumpUntilText(AppDriver.string(R.string.general_no_connection), 20000));
        } finally {
            // Restarted in finally, so that later tests still find the server even when this
            // assertion fails.
            server.start(port);
        }
        // The caution dialog is accepted first, then Retry asks the server again now that it
        // answers.
        driver.click(AppDriver.string(R.string.warning_dialog_button_text));
        driver.click(AppDriver.string(R.string.view_task_feedback_retry));
        assertTrue(driver.pumpUntilText(AppDriver.string(R.string.main_menu_tab_new_activity), 20000));
    }
}
