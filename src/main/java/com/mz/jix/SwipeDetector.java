package com.mz.jix;

import android.view.MotionEvent;

/**
 * Detector for horizontal and vertical swipes: turns single-finger touches into one horizontal or
 * vertical swipe per gesture.
 */

public class SwipeDetector
{
    public static final String TAG = "jix";

    //**************************************************

    public SwipeDetector(SwipeDelegate delegate)
    {
        this._delegate = delegate;
        this._state = SwipeState.None;

        this._startX = 0.0f;
        this._startY = 0.0f;
    }

    //**************************************************

    public boolean onTouchEvent(MotionEvent evt)
    {
        int action_type = evt.getActionMasked();
        boolean retval = false;

        // We only care about single touch.
        int ptr_cnt = evt.getPointerCount();
        // Any event with more than one pointer abandons the gesture and resets to None.
        if (ptr_cnt != 1) {
            this._state = SwipeState.None;
            return false;
        }

        switch (this._state) {
            case None: {
                if (action_type == MotionEvent.ACTION_DOWN) {
                    this._state = SwipeState.Tracking;
                    this._startX = evt.getX();
                    this._startY = evt.getY();
                } else {
                    // Don't know what else to do: stay in current state.
                }
            }
            break;

            case Tracking: {
                // Check for finger up or a cancel to reset state.
                if (action_type == MotionEvent.ACTION_UP || action_type == MotionEvent.ACTION_CANCEL) {
                    this._state = SwipeState.None;
                    return false;
                }

                // Only moves are tracked from here on.
                if (action_type != MotionEvent.ACTION_MOVE) {
                    // Don't know what else to do: stay in current state.
                    break;
                }

                // Elapsed time is measured from the gesture's down time. That is also when _startX
                // and _startY were taken.
                long delta_time = evt.getEventTime() - evt.getDownTime();
                float delta_time_sec = delta_time / 1000.0f;

                float cur_x = evt.getX();
                float cur_y = evt.getY();

                float delta_x = cur_x - this._startX;
                float delta_y = cur_y - this._startY;
                float abs_delta_x = Math.abs(delta_x);
                float abs_delta_y = Math.abs(delta_y);

                // Zero elapsed time gives zero velocity instead of dividing by zero, so such a
                // move can never count as a swipe.
                float vel_x = (delta_time_sec > 0.0f ? (delta_x / delta_time_sec) : 0.0f);
                float vel_y = (delta_time_sec > 0.0f ? (delta_y / delta_time_sec) : 0.0f);
                float abs_vel_x = Math.abs(vel_x);
                float abs_vel_y = Math.abs(vel_y);

                // Account for touch device position jitter, swipe needs to be
                // "fast enough", or minimum displacement "far enough", etc.
                //
                // NOTE: For now doing horizontal or vertical swipe detection only.
                boolean swipe_horiz =
                        (    abs_delta_x > abs_delta_y
                                && abs_vel_x > kSwipeMinVelocity
                                && abs_delta_x > kSwipeMinDistance);
                boolean swipe_vert  =
                        (    abs_delta_y > abs_delta_x
                                && abs_vel_y > kSwipeMinVelocity
                                && abs_delta_y > kSwipeMinDistance);

                // If time elapsed reached out timeout for starting a swipe, but
                // no swipe has occurred yet, then switch to Ignore state since
                // this does not look like a swipe.
                if (delta_time >= kSwipeStartTimeoutMillis
                        && !swipe_horiz
                        && !swipe_vert) {
                    // Until 250 ms pass, moves that do not qualify keep tracking. After that the
                    // gesture is ignored until the finger lifts.
                    Core.logd("Swipe: ACTION_MOVE: Tracking -> Ignore");
                    this._state = SwipeState.Ignore;
                    return false;
                }

                if (swipe_horiz) {
                    // Direction follows the sign of the movement. Screen y grows downward, so a
                    // negative y means Up.
                    SwipeDirection dir =
                            (vel_x < 0.0f
                                    ? SwipeDirection.Left
                                    : SwipeDirection.Right);

                    // The delegate decides whether the swipe starts. If it refuses, the rest of
                    // the gesture is ignored.
                    boolean is_started = this._delegate.onSwipe(
                            this._startX, this._startY,
                            cur_x, cur_y,
                            dir, delta_time);
                    if (is_started) {
                        this._state = SwipeState.Active;
                        retval = true;
                    } else {
                        this._state = SwipeState.Ignore;
                    }
                } else if (swipe_vert) {
                    SwipeDirection dir =
                            (vel_y < 0.0f
                                    ? SwipeDirection.Up
                                    : SwipeDirection.Down);

                    boolean is_started = this._delegate.onSwipe(
                            this._startX, this._startY,
                            cur_x, cur_y,
                            dir, delta_time);
                    if (is_started) {
                        this._state = SwipeState.Active;
                        retval = true;
                    } else {
                        this._state = SwipeState.Ignore;
                    }
                }
            }
            break;

            case Active: {
                // Check for finger up or a cancel to reset state.
                if (action_type == MotionEvent.ACTION_UP
                        || action_type == MotionEvent.ACTION_POINTER_UP
                        || action_type == MotionEvent.ACTION_CANCEL) {
                    this._state = SwipeState.None;
                }
                // While Active, every event is reported as consumed, including the final up.
                retval = true;
            }
            break;

            case Ignore: {
                // Check for finger up or a cancel to reset state.
                if (action_type == MotionEvent.ACTION_UP
                        || action_type == MotionEvent.ACTION_POINTER_UP
                        || action_type == MotionEvent.ACTION_CANCEL) {
                    this._state = SwipeState.None;
                }
                retval = false;
            }
            break;

            default: {
                // Don't know what else to do: stay in current state.
            }
            break;
        }

        return retval;
    }

    //**************************************************

    public native boolean nativeOnSwipe (
            float startX, float startY,
            float endX, float endY,
            int   direction,
            long  durationMillis);

    //**************************************************

    static long kSwipeStartTimeoutMillis = 250; // Default is to have 250ms to start swipe.
    /**
     * Velocity in pixels per second, and distance in pixels from the down position.
     */
    static float kSwipeMinVelocity  = 300.0f; // Default is 300 pps, at least.
    static float kSwipeMinDistance  = 100.0f; // Default is 100 px, at least.

    //**************************************************

    enum SwipeState {
        None,
        Tracking,
        Active,
        Ignore,
    }

    //**************************************************

    protected SwipeDelegate _delegate;

    protected SwipeState _state;
    protected float _startX;
    protected float _startY;
}
