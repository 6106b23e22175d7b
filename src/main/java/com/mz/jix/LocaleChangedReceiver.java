/*
 * A broadcast receiver that reads the current locale through Core and posts it as a note whose
 * data map holds the single key "locale".
 */
package com.mz.jix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Tells the engine the device's new locale.
 */
public class LocaleChangedReceiver extends BroadcastReceiver
{
    static final String kLocaleChangedNote = "LocaleChangedNote";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Read from the application's configuration, e.g. "en_US"; before setApplication it falls
        // back to the default locale.
        String locale = Core.getCurrentLocale().toString();
        Core.logr("locale changed: " + locale);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("locale", locale);
        EventManager.instance().postIxNote(kLocaleChangedNote, data);
    }
}
