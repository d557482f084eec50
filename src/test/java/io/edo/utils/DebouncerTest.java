/*
 * Tests Debouncer on Robolectric's main-looper clock. Each call is timed by idling the looper for
 * a set number of milliseconds of simulated time, so the interval is measured exactly.
 */
package io.edo.utils;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The note editor's autosave and the search field rest on this: only the last call within the interval runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebouncerTest {

    @Test
    public void onlyTheLastCallWithinTheIntervalRuns() {
        List<String> ran = new ArrayList<>();
        Debouncer debouncer = new Debouncer(1000);
        debouncer.call(() -> ran.add("first"));
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        debouncer.call(() -> ran.add("second"));
        // The second call came at 500 ms and restarted the 1000 ms wait. So 999 ms later nothing
        // has run, and one more millisecond reaches the full interval after that call.
        ShadowLooper.idleMainLooper(999, MILLISECONDS);
        assertTrue(ran.isEmpty());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        // Only the second action ran. The first was replaced before its interval ended.
        assertEquals(Collections.singletonList("second"), ran);
    }

    @Test
    public void resetDropsThePendingCall() {
        List<String> ran = new ArrayList<>();
        Debouncer debouncer = new Debouncer(1000);
        debouncer.call(() -> ran.add("dropped"));
        debouncer.reset();
        // Idling for 2000 ms, twice the interval, shows that the reset call never fires.
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertTrue(ran.isEmpty());
    }
}
