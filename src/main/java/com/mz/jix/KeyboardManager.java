/*
 * Keeps a FragmentManager only as an on/off switch: enable stores it and disable clears it, and
 * dismissKeyboard does nothing while it is null or Core has no current activity.
 */
package com.mz.jix;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;

/**
 * The soft keyboard of the current activity, enabled while it is resumed.
 */
public class KeyboardManager
{
    private static FragmentManager _fragmentManager = null;

    public static void enable(FragmentManager fragmentManager)
    {
        _fragmentManager = fragmentManager;
    }

    public static void disable()
    {
        _fragmentManager = null;
    }

    // hides the soft keyboard when it shows
    public static void dismissKeyboard()
    {
        Activity activity = Core.getActivity();
        if (_fragmentManager == null || activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token selects the activity's window; the call returns true only when it
        // actually hid the keyboard, and only then is a line logged.
        if (imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0)) {
            Core.logd("keyboard: dismissed");
        }
    }
}
