package fi.fennovo.goteam.client.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Every chain in the app runs on Promise: a callback chained on a promise that has already settled must still hear its outcome. */
@RunWith(RobolectricTestRunner.class)
public class PromiseTest {

    @Test
    public void callbacksChainedOnASettledPromiseGetItsOutcome() {
        final List<Object> seen = new ArrayList<>();
        Promise rejected = Promise.reject("down");
        Promise fulfilled = Promise.resolve("ok");
        shadowOf(Looper.getMainLooper()).idle();

        rejected.then(value -> seen.add("then " + value)).error(value -> seen.add("error " + value));
        fulfilled.error(value -> seen.add("error " + value)).then(value -> seen.add("then " + value));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("error down", "then ok"), seen);
    }
}
