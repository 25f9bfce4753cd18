/*
 * Checks under Robolectric that starting and stopping MainActivity is seen by the app's
 * process-lifecycle observer. The observer's log lines under the "Observer" tag show which events
 * arrived, and MyApplication.getCurrentState reports the state it last saw. The test has to
 * install the process lifecycle's provider before it builds the activity.
 */
package it.toscana.cfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * Reads the observer's log messages again on each call, so a check sees every event logged so
     * far.
     */
    private static List<String> observed() {
        return ShadowLog.getLogsForTag("Observer").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void processLifecycleIsObservedAndReported() {
        // Without this provider the process lifecycle is never wired up under Robolectric and
        // nothing would reach the observer.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(observed().contains(": onCreate"));
        assertTrue(observed().contains(": onResume"));
        assertEquals(Lifecycle.State.RESUMED, MyApplication.getCurrentState());

        controller.pause().stop();
        // The process lifecycle reports stop only after a delay, so the main looper is run forward
        // 700 ms before checking for onStop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(observed().contains(": onStop"));
    }
}
