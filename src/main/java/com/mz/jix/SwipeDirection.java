/*
 * Swipe directions; the engine gets their ordinals, so the order of these constants matters.
 */
package com.mz.jix;

public enum SwipeDirection {
    Left,
    Right,
    Up,
    Down,
}
