/*
 * A lazily created singleton that turns push state into notes: registerForPush posts the current
 * Firebase token together with the service name, and unregisterForPush posts the unregister note
 * alone. postRegistration is static, so code that does not hold the instance can post the same
 * registration note.
 */
package com.mz.jix;

import android.app.Application;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

/**
 * Push registration: the Firebase token and the end of pushes reach the engine as notes.
 */
public class PushManager
{
    static final String kPushRegisteredNote = "PushServiceRegisteredNote";
    static final String kPushUnregisteredNote = "PushServiceUnregisteredNote";

    private static PushManager _instance = null;

    public static synchronized PushManager instance()
    {
        if (_instance == null) {
            _instance = new PushManager();
        }
        return _instance;
    }

    private PushManager()
    {
    }

    public void registerForPush(Application app)
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            // onTokenRefresh posts it once it is there
            Core.logw("push: no token yet");
            return;
        }
        // The note's data map carries "token" and "service", the latter set to
        // FcmInstanceIDListenerService.kPushServiceName here.
        postRegistration(token, FcmInstanceIDListenerService.kPushServiceName);
    }

    public void unregisterForPush(Application app)
    {
        Core.logd("push: unregister");
        // No data goes with this note, so its observers receive null.
        EventManager.instance().postIxNote(kPushUnregisteredNote);
    }

    public static void postRegistration(String token, String serviceName)
    {
        Core.logd("push: registration with " + serviceName);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);
        data.put("service", serviceName);
        EventManager.instance().postIxNote(kPushRegisteredNote, data);
    }
}
