/*
 * Runs the app by hand rather than as a test. It launches the app, pumps the main looper in 100 ms
 * steps until the screen's texts settle, then prints them and saves a picture of the screen.
 * Native graphics and the fixed 360x640 dp xhdpi screen (720x1280 px) make the PNG real pixels of
 * a known size. The driver is not a rule here, so the activity is left open.
 */
package fi.fennovo.goteam.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start command (README): starts the stand-in server, launches the app from its launcher intent,
 * runs it until it waits for the user, prints the texts on the screen and writes target/screen.png.
 * Not part of the test run; selected with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        System.out.println("Stand-in server at " + driver.server.baseUrl());
        driver.launch();
        // The screen waits for the user once its texts stay the same for 3 s of app time.
        List<String> shown = null;
        // Counts consecutive steps whose texts match the step before: 30 steps of 100 ms is the 3
        // s of stillness.
        int still = 0;
        // Gives up after 600 steps, 60 s of app time, and prints whatever is on the screen then.
        for (int step = 0; step < 600 && still < 30; step++) {
            driver.pump(100);
            Thread.sleep(10);
            List<String> now = AppDriver.texts();
            // An empty screen never counts as still, so a blank splash does not end the loop.
            still = now.equals(shown) && !now.isEmpty() ? still + 1 : 0;
            shown = now;
        }
        System.out.println("Screen texts:");
        for (String text : shown) System.out.println("  " + text);
        File png = new File("target/screen.png");
        AppDriver.screenshot(png);
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
