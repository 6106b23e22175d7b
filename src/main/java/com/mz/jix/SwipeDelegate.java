package com.mz.jix;

public interface SwipeDelegate
{
    /**
     * @return whether the swipe starts
     */
    boolean onSwipe(float startX, float startY, float endX, float endY, SwipeDirection direction, long durationMillis);
}
