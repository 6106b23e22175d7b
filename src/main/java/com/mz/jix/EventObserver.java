package com.mz.jix;

/**
 * Receives the notes registered for with EventManager.registerObserver.
 */
public abstract class EventObserver
{
    public abstract void onIxEvent(String name, Object data);
}
