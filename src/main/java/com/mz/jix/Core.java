/*
 * Holds the Java layer's static state and helpers: the Application and current activity that
 * lifecycle code sets, flags for the engine thread and pause state, and queries on package info,
 * locale, resources and Play services. Most queries dereference _app, so setApplication must run
 * before them; only getCurrentLocale has a fallback for a null application. UI work is posted
 * either to the main looper or to the current activity's UI thread, while the advertising id fetch
 * runs on a thread of its own. handleNativeLoadFailure reports through JavaReporter, then puts up
 * a non-cancelable dialog whose one button finishes the activity.
 */
package com.mz.jix;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mz.jix.report.JavaReporter;

import java.util.Locale;

/**
 * Static hub shared by every part of the Java layer: logging, the current application and
 * activity, and small platform queries.
 */
public class Core
{
    /**
     * Tag of every log call here; the tests read the log back under this same tag.
     */
    public static final String TAG = "jix";

    /**
     * Null until setApplication runs, and most queries below dereference it without a check.
     */
    private static Application _app;
    /**
     * The activity set last by setActivity; keep-screen-on acts on it, and KeyboardManager reads
     * it for the keyboard.
     */
    private static AppCompatActivity _activity;
    /**
     * Tests reset it to false before each test.
     */
    private static boolean _ixMainThreadLoaded = false;
    private static boolean _paused = false;

    public static void logd(String msg) { Log.d(TAG, msg); }

    // release-level line
    public static void logr(String msg) { Log.i(TAG, msg); }

    public static void logw(String msg) { Log.w(TAG, msg); }

    public static void loge(String msg) { Log.e(TAG, msg); }

    /**
     * Logged at info level, so the pair also shows in release builds, as "key: value".
     */
    public static void forceLogging(String key, String value)
    {
        logr(key + ": " + value);
    }

    public static void setApplication(Application app) { _app = app; }

    public static Application getApp() { return _app; }

    public static void setActivity(AppCompatActivity activity) { _activity = activity; }

    public static AppCompatActivity getActivity() { return _activity; }

    /**
     * With no application yet, the JVM default locale is used; from API 24 on, the first entry of
     * the configuration's locale list is taken, and before that the single deprecated locale
     * field.
     */
    public static Locale getCurrentLocale()
    {
        if (_app == null) {
            return Locale.getDefault();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return _app.getResources().getConfiguration().getLocales().get(0);
        }
        //noinspection deprecation
        return _app.getResources().getConfiguration().locale;
    }

    // 0 when the app has no such resource
    public static int appResId(String name, String type)
    {
        // Looks the name up in this app's own package, e.g. appResId("app_name", "string") gives
        // the id of R.string.app_name.
        return _app.getResources().getIdentifier(name, type, _app.getPackageName());
    }

    /**
     * Null when the package manager cannot find this app's own package; the error is logged, and
     * the callers turn null into their defaults.
     */
    private static PackageInfo packageInfo()
    {
        try {
            return _app.getPackageManager().getPackageInfo(_app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            loge("Unable to read the package info: " + e.getMessage());
            return null;
        }
    }

    /**
     * An empty string when the package info cannot be read.
     */
    public static String appVersion()
    {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    /**
     * 0 when the package info cannot be read; the int versionCode is widened to long.
     */
    public static long appVersionCode()
    {
        PackageInfo info = packageInfo();
        //noinspection deprecation
        return info == null ? 0 : info.versionCode;
    }

    // the activity that a tapped local notification opens
    public static String getMainActivityName()
    {
        return MainActivity.class.getName();
    }

    public static void runOnUiThread(Runnable runnable)
    {
        // Posts rather than running directly, so the runnable runs later on the main thread even
        // when the caller is already on it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean isIxMainThreadLoaded() { return _ixMainThreadLoaded; }

    public static void setIxMainThreadLoaded(boolean loaded) { _ixMainThreadLoaded = loaded; }

    public static void paused() { _paused = true; }

    public static void resumed() { _paused = false; }

    // false keeps the screen on while the current activity shows
    public static void setDisplaySleepEnabled(final boolean enabled)
    {
        // The activity is read once, so the posted runnable works on the same activity even if
        // setActivity changes it meanwhile; with no activity the call does nothing.
        final Activity activity = _activity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true clears FLAG_KEEP_SCREEN_ON and lets the display sleep; false sets the flag.
                if (enabled) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static int getGooglePlayServicesAvailability()
    {
        // Returns a ConnectionResult code, SUCCESS (0) when Play services can be used; _app must
        // be set.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_app);
    }

    // The app expects Play services when its manifest declares the Play services version.
    public static boolean expectsGooglePlayServices()
    {
        try {
            // GET_META_DATA is needed for the manifest meta-data to be filled in; without it the
            // check below finds nothing.
            ApplicationInfo info = _app.getPackageManager().getApplicationInfo(
                    _app.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.containsKey("com.google.android.gms.version");
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, Play services count as not expected.
            return false;
        }
    }

    // Fetches the Google advertising id off the main thread; a failure is logged only.
    public static void scheduleGadidFetch(final Application app)
    {
        // getAdvertisingIdInfo blocks and may not be called on the main thread, hence the named
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(app);
                    logd("gadid: " + info.getId() + ", limit ad tracking: " + info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    logw("gadid: fetch failed: " + e);
                }
            }
        }, "gadid").start();
    }

    // Tells the player that the game cannot start, and why; the button closes the activity.
    public static void handleNativeLoadFailure(final Activity activity, Throwable throwable)
    {
        loge("native load failure: " + throwable);
        // The report is sent as non-fatal before the dialog shows, so it is logged even if the
        // player never taps the button.
        JavaReporter reporter = JavaReporter.instance();
        reporter.set("NativeLoadFailure", String.valueOf(throwable));
        reporter.setCrashedInfo(throwable);
        reporter.send(false);

        // Not cancelable, so back or an outside tap cannot dismiss it; the only way out is OK,
        // which finishes the activity.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage("The game cannot start on this device.\n\n" + throwable.getMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
