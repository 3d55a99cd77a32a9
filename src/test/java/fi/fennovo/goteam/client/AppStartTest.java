/*
 * Checks that the launcher intent brings up MainActivity under the App application class, with
 * InitializingFragment in the splash container, straight after setup and before any pumping has
 * let asynchronous work run.
 */
package fi.fennovo.goteam.client;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.fennovo.goteam.client.fragments.InitializingFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void launcherIntentShowsSplash() throws Exception {
        MainActivity activity = driver.launch();
        assertTrue(activity.getApplication() instanceof App);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.splash_fragment) instanceof InitializingFragment);
    }
}
