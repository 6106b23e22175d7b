/*
 * Robolectric tests of start-up: the splash opens MainActivity, which calls into the engine, and
 * the engine's captured lines are checked for order and counts. They also check that extra
 * lifecycle steps, or extra surface changes before the start, do not start the game twice.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mz.jix.report.Device;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AppStartTest extends AppTest
{
    @Test
    public void appPassesTheSplashAndStartsTheEngine()
    {
        MainActivity main = start();

        // The application's onCreate has logged its end under the jix tag.
        assertTrue(ShadowLog.getLogsForTag("jix").toString().contains("lifecycle: app: on create done"));
        // Checks only that these appear in this order; other calls may come between them.
        assertInOrder(engine(), "report_CrashReporter.nativeCheckpoint", "ActivityDelegate.nativeAppStart", "ActivityDelegate.nativeOnStart",
                "ActivityDelegate.nativeOnResume", "ActivityDelegate.nativeSurfaceOnChanged");
        assertSame(main, Core.getActivity());
        assertTrue(Core.isIxMainThreadLoaded());
        // the shorter side first
        assertEquals(1080, Device.surfaceWidth);
        // The surface changed to 1920 by 1080, yet Device keeps the shorter side as width.
        assertEquals(1920, Device.surfaceHeight);
    }

    @Test
    public void theGameStartsOnceWhateverComesBeforeItsStart()
    {
        // a splash paused and resumed within its wait opens the game once
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // A pause and resume within the splash's wait must not schedule a second launch.
        splash.pause().resume();
        // One second of virtual time covers the splash's wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        // The second query is null, so exactly one activity was started.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // a second surface change before the start only forwards the change
        start(2);
        // With two surfaceChanged calls, start and resume still reach the engine once each, while
        // both surface changes are forwarded.
        assertEquals(1, count(engine(), "ActivityDelegate.nativeOnStart"));
        assertEquals(1, count(engine(), "ActivityDelegate.nativeOnResume"));
        assertEquals(2, count(engine(), "ActivityDelegate.nativeSurfaceOnChanged"));
    }
}
