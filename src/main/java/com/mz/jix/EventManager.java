package com.mz.jix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Notes between Java and the engine. A note posted here reaches the observers registered under
 * its name and the engine; a note that the engine posts comes in through onNativeNote and reaches
 * the same observers on the UI thread.
 */
public class EventManager
{
    private static EventManager _instance = null;

    public static synchronized EventManager instance()
    {
        if (_instance == null) {
            _instance = new EventManager();
        }
        return _instance;
    }

    private final HashMap<String, List<EventObserver>> _observers = new HashMap<String, List<EventObserver>>();

    private EventManager()
    {
    }

    public synchronized void registerObserver(String name, EventObserver observer)
    {
        List<EventObserver> observers = _observers.get(name);
        if (observers == null) {
            observers = new ArrayList<EventObserver>();
            _observers.put(name, observers);
        }
        observers.add(observer);
    }

    public void postIxNote(String name)
    {
        postIxNote(name, null);
    }

    public void postIxNote(String name, Object data)
    {
        Core.logd("EventManager: post " + name);
        notifyObservers(name, data);
        nativePostIxNote(name, data);
    }

    // called by the engine
    public static void onNativeNote(final String name, final Object data)
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance().notifyObservers(name, data);
            }
        });
    }

    private void notifyObservers(String name, Object data)
    {
        List<EventObserver> observers;
        synchronized (this) {
            observers = _observers.containsKey(name)
                    ? new ArrayList<EventObserver>(_observers.get(name)) : new ArrayList<EventObserver>();
        }
        for (EventObserver observer : observers) {
            observer.onIxEvent(name, data);
        }
    }

    private static native void nativePostIxNote(String name, Object data);
}
