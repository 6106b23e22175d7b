package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mz.jix.report.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AppStartTest extends AppTest
{
    @Test
    public void appPassesTheSplashAndStartsTheEngine()
    {
        MainActivity main = start();

        assertTrue(ShadowLog.getLogsForTag("jix").toString().contains("lifecycle: app: on create done"));
        assertInOrder(engine(), "report_CrashReporter.nativeCheckpoint", "ActivityDelegate.nativeAppStart", "ActivityDelegate.nativeOnStart",
                "ActivityDelegate.nativeOnResume", "ActivityDelegate.nativeSurfaceOnChanged");
        assertSame(main, Core.getActivity());
        assertTrue(Core.isIxMainThreadLoaded());
        // the shorter side first
        assertEquals(1080, Device.surfaceWidth);
        assertEquals(1920, Device.surfaceHeight);
    }
}
