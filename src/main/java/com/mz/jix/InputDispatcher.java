/*
 * Turns each MotionEvent into parallel pointer arrays for the engine, and also feeds the event to
 * a SwipeDetector whose swipe callback comes back here and goes on to the engine. The lazily made
 * singleton owns that detector. An event counts as handled when either side takes it.
 */
package com.mz.jix;

import android.view.MotionEvent;

/**
 * Hands touches to the engine and feeds the swipe detector, whose swipes go to the engine too.
 */
public class InputDispatcher implements SwipeDelegate
{
    private static InputDispatcher _instance = null;

    public static InputDispatcher instance()
    {
        if (_instance == null) {
            _instance = new InputDispatcher();
        }
        return _instance;
    }

    private final SwipeDetector _swipeDetector = new SwipeDetector(this);

    private InputDispatcher()
    {
    }

    public boolean processTouchEvent(MotionEvent event)
    {
        // Index i is the same pointer in all three arrays; e.g. two fingers give count 2, with ids
        // such as {0,1}.
        int count = event.getPointerCount();
        int[] ids = new int[count];
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }
        // The engine sees the event before the swipe detector does, and the detector runs whatever
        // the engine returns.
        boolean consumed = nativeOnTouch(event.getActionMasked(), event.getActionIndex(),
                ids, xs, ys, event.getEventTime());
        boolean swiped = _swipeDetector.onTouchEvent(event);
        return consumed || swiped;
    }

    @Override
    public boolean onSwipe(float startX, float startY, float endX, float endY, SwipeDirection direction, long durationMillis)
    {
        Core.logd("input: swipe " + direction);
        // The direction goes as its ordinal, so the engine receives Left 0, Right 1, Up 2, Down 3.
        return _swipeDetector.nativeOnSwipe(startX, startY, endX, endY, direction.ordinal(), durationMillis);
    }

    private static native boolean nativeOnTouch(int action, int actionIndex, int[] pointerIds,
                                                float[] xs, float[] ys, long eventTime);
}
