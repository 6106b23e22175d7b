/*
 * Base of the Robolectric tests. Before each test it tees System.err into a buffer that engine()
 * returns, resets static singletons and flags through reflection, and it restores System.err
 * afterwards. Helpers count and order-check text in that buffer, collect the data of posted notes,
 * drain the main looper and start the app as the system would: splash, then MainActivity, then the
 * surface callbacks.
 */
package com.mz.jix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test is a new process: the app's static state of an earlier test is reset, and the engine
 * stand-in's lines (System.err) are kept as well as printed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    /**
     * Every byte written to System.err during a test; clearEngine empties it.
     */
    private final ByteArrayOutputStream _engine = new ByteArrayOutputStream();
    private PrintStream _err;

    @Before
    public void newProcess() throws Exception
    {
        _err = System.err;
        // Each byte goes both to the buffer and to the real stream, so the output still shows; the
        // stream flushes automatically.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                _engine.write(b);
                _err.write(b);
            }
        }, true));
        // Static state lives on between tests in the same JVM, so each singleton and flag is put
        // back to its first-run value.
        Core.setIxMainThreadLoaded(false);
        setStatic(MainActivity.class, "splashShown", false);
        setStatic(LocationEngine.class, "_instance", null);
        setStatic(EventManager.class, "_instance", null);
        setStatic(LocalNotifManager.class, "_instance", null);
    }

    @After
    public void restoreErr()
    {
        System.setErr(_err);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception
    {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A null target object sets the static field; setAccessible lets private fields be
        // written.
        field.set(null, value);
    }

    String engine()
    {
        return _engine.toString();
    }

    void clearEngine()
    {
        _engine.reset();
    }

    static int count(String text, String part)
    {
        // part is a regular expression, so a dot matches any character; split with limit -1 keeps
        // trailing empties, so the count is pieces minus one, e.g. "a.b.a" split on "a" gives ["",
        // ".b.", ""], so 2.
        return text.split(part, -1).length - 1;
    }

    static void assertInOrder(String text, String... parts)
    {
        // Each search starts just after the previous match, so ("x y x", "y", "x") passes while
        // ("x y", "y", "x") fails.
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue("missing in order: " + part + "\n" + text, found >= 0);
            at = found + part.length();
        }
    }

    // the data of every note posted under name
    static List<Object> observe(String name)
    {
        final List<Object> notes = new ArrayList<Object>();
        EventManager.instance().registerObserver(name, new EventObserver() {
            @Override
            public void onIxEvent(String note, Object data) {
                // Null data is stored as "", so a note without data still shows up in the list.
                notes.add(data == null ? "" : data);
            }
        });
        return notes;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // As Android starts the app: the launcher's splash, after its wait MainActivity, then its surface.
    static MainActivity start()
    {
        return start(1);
    }

    // ... with the surface changed that many times before the main thread runs what they post
    static MainActivity start(int surfaceChanges)
    {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's wait passes in one second of virtual time, after which the intent it
        // started is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash is paused before MainActivity is set up and stopped and destroyed after, the
        // order in which the system replaces one activity with another.
        splash.pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        splash.stop().destroy();

        SurfaceView view = main.findViewById(R.id.surface);
        SurfaceHolder holder = view.getHolder();
        // No real surface exists, so the fake holder's callbacks are called directly: each gets
        // one creation, then surfaceChanges changes to 1920 by 1080.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            for (int i = 0; i < surfaceChanges; i++) {
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
            }
        }
        // Runs what the callbacks posted to the main looper before returning.
        idle();
        return main;
    }
}
