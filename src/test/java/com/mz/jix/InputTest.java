/*
 * Drives touch gestures and the back key through the started activity, then checks what reaches
 * the engine and the jix log. touch builds one MotionEvent per step, and each pointer's id equals
 * its index. swipes clears the log, dispatches a gesture's events in order and returns how many
 * swipe lines were logged. The first test compares those counts for fast, slow, short and
 * two-finger drags, and the second shows the soft keyboard on the surface view and expects back to
 * hide it.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class InputTest extends AppTest
{
    // one event of pointers (x, y), ids 0, 1, ...; times in ms from the gesture's start
    static MotionEvent touch(long time, int action, float... xy)
    {
        // Coordinates come in x, y pairs, so four floats give two pointers and an odd trailing
        // value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time is fixed at 1000 and event time is 1000 plus the offset, so gaps inside one
        // gesture equal the differences of the time arguments, e.g. 100 ms from down to the first
        // move; meta state, buttons, device, edge flags, source and flags are 0 and both
        // precisions 1.
        return MotionEvent.obtain(1000, 1000 + time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static int swipes(MainActivity main, MotionEvent... gesture)
    {
        // Clearing first makes the count cover this gesture alone, since the log otherwise keeps
        // the lines from earlier gestures in the same test.
        ShadowLog.clear();
        for (MotionEvent event : gesture) {
            main.dispatchTouchEvent(event);
        }
        return count(ShadowLog.getLogsForTag("jix").toString(), "input: swipe");
    }

    @Test
    public void touchesReachTheEngineAndFastDragsSwipe()
    {
        MainActivity main = start();
        clearEngine();

        // The finger goes 300 px right in 100 ms, then 50 px more by 120 ms with 20 px of vertical
        // drift; that gives exactly one swipe, logged as Right.
        assertEquals(1, swipes(main, touch(0, MotionEvent.ACTION_DOWN, 100, 500),
                touch(100, MotionEvent.ACTION_MOVE, 400, 520), touch(120, MotionEvent.ACTION_MOVE, 450, 520),
                touch(140, MotionEvent.ACTION_UP, 450, 520)));
        assertTrue(ShadowLog.getLogsForTag("jix").toString().contains("input: swipe Right"));
        // The raw touch has to reach the engine before the swipe callback does.
        assertInOrder(engine(), "InputDispatcher.nativeOnTouch", "SwipeDetector.nativeOnSwipe");

        // Screen y grows downward, so going from 900 to 600 with 10 px of sideways drift is one Up
        // swipe.
        assertEquals(1, swipes(main, touch(0, MotionEvent.ACTION_DOWN, 300, 900),
                touch(100, MotionEvent.ACTION_MOVE, 310, 600), touch(140, MotionEvent.ACTION_UP, 310, 600)));
        assertTrue(ShadowLog.getLogsForTag("jix").toString().contains("input: swipe Up"));

        // slow, short, and with a second finger: no swipe
        assertEquals(0, swipes(main, touch(0, MotionEvent.ACTION_DOWN, 100, 500),
                touch(2000, MotionEvent.ACTION_MOVE, 400, 500), touch(2100, MotionEvent.ACTION_UP, 400, 500)));
        assertEquals(0, swipes(main, touch(0, MotionEvent.ACTION_DOWN, 100, 500),
                touch(100, MotionEvent.ACTION_MOVE, 150, 500), touch(120, MotionEvent.ACTION_UP, 150, 500)));
        // The pointer index 1 is packed into the action's upper bits by the shift, marking the
        // second finger's down and up; both fingers travel 300 px in 50 ms, yet no swipe is
        // counted.
        assertEquals(0, swipes(main, touch(0, MotionEvent.ACTION_DOWN, 100, 500),
                touch(50, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 500, 300, 500),
                touch(100, MotionEvent.ACTION_MOVE, 400, 500, 600, 500),
                touch(120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 500, 600, 500),
                touch(140, MotionEvent.ACTION_UP, 400, 500)));
    }

    @Test
    public void backDismissesTheKeyboard()
    {
        MainActivity main = start();
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        View surface = main.findViewById(R.id.surface);
        keyboard.showSoftInput(surface, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // The shadow records the earlier showSoftInput, so the keyboard is visible just before
        // back is pressed.
        main.onBackPressed();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
