// Stand-in for Firebase's instance id (firebase-iid is not served by any registry): a token made
// once per install and kept in the app's preferences. Only the members the app calls.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final String kPrefs = "firebase_iid";
    private static final String kToken = "token";
    private static FirebaseInstanceId _instance = null;

    public static synchronized FirebaseInstanceId getInstance()
    {
        if (_instance == null) {
            _instance = new FirebaseInstanceId();
        }
        return _instance;
    }

    public synchronized String getToken()
    {
        SharedPreferences prefs = application().getSharedPreferences(kPrefs, Context.MODE_PRIVATE);
        String token = prefs.getString(kToken, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(kToken, token).apply();
        }
        return token;
    }

    // Firebase finds the app through its own start-up provider; this stand-in asks the process.
    private static Context application()
    {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
