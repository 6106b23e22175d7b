/*
 * Tests of failure paths. While the engine is loaded, an uncaught exception goes to the engine's
 * reporter; after a failed load it goes to JavaReporter's error log. A missing library shows a
 * dialog in SplashActivity and in MainActivity and makes no engine call.
 */
package com.mz.jix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.JavaReporter;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class CoreTest extends AppTest
{
    static String log()
    {
        // Every line logged under the jix tag, JavaReporter's reports included.
        return ShadowLog.getLogsForTag("jix").toString();
    }

    // the handler ends the process: here System.exit throws instead
    static void crash(Throwable throwable)
    {
        // Allows everything except exit, which throws, so the handler's exit cannot end the test
        // JVM and its status can be checked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the installed default handler as if the main thread had thrown.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), throwable);
            fail("the process goes on");
        } catch (SecurityException exit) {
            // The handler must exit with status 1.
            assertTrue(exit.getMessage().equals("exit 1"));
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void uncaughtExceptionIsReportedThenTheProcessExits()
    {
        crash(new IllegalStateException("first"));
        assertTrue(engine().contains("report_CrashReporter.nativeDumpThrowableAndCrash"));
        // While the engine is loaded, nothing goes to the Java reporter.
        assertFalse(log().contains("jreporter"));

        // without the engine, the Java reporter writes the report to the error log
        LibLoader.load(RuntimeEnvironment.getApplication(), new String[] {"no-such-engine"});
        clearEngine();
        crash(new IllegalStateException("second"));
        // No engine line appears, so no native call was made.
        assertFalse(engine().contains("engine stand-in"));
        assertTrue(log().contains("jreporter: fatal"));
        assertTrue(log().contains("IllegalStateException: second"));

        // a report is cleared once sent
        ShadowLog.clear();
        // The previous send cleared the fields and the throwable, so this report has only its
        // header.
        JavaReporter.instance().send(false);
        assertTrue(log().contains("jreporter: non-fatal"));
        assertFalse(log().contains("second"));
    }

    @Test
    public void missingEngineShowsTheMessageAndMakesNoEngineCall()
    {
        // fmod loads, but the second name fails, so loaded() is false and the failure names that
        // library.
        LibLoader.load(RuntimeEnvironment.getApplication(), new String[] {"fmod", "no-such-engine"});
        assertFalse(LibLoader.loaded());
        assertTrue(LibLoader.nativeLoadFailure().library.equals("no-such-engine"));
        clearEngine();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash shows the failure dialog when it is created.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted before checking that the activity is finishing.
        idle();
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity shows a new dialog of its own and stays open until OK is tapped.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());

        assertFalse(engine().contains("engine stand-in"));
        // The report carries the UnsatisfiedLinkError text in its NativeLoadFailure field.
        assertTrue(log().contains("NativeLoadFailure: java.lang.UnsatisfiedLinkError"));
    }
}
