/*
 * Static application-lifecycle hooks, called with the Application, that set up Java-side services
 * and forward lifecycle events to the native game library. onCreate installs a process-wide crash
 * handler, notes whether the manifest requests fine location, and force-loads ClassLoaderWrapper.
 * It then starts the Facebook SDK and a gadid fetch, registers a doze receiver and loads the
 * native libraries; native creation and the locale receiver happen only if that load succeeded.
 * The other native-forwarding hooks check LibLoader.loaded() the same way, and the nested
 * observers turn events into PushManager register and unregister calls.
 */
package com.mz.jix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;

import com.facebook.FacebookSdk;
import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.JavaReporter;

import java.util.HashMap;

public class AppDelegate
{
    static final String kRegisterPush = "RegisterPush";
    static final String kUnregisterPush = "UnregisterPush";
    static final String kOpenUrlNote = "OpenUrlNote";

    /**
     * True only when onCreate found ACCESS_FINE_LOCATION among the requested manifest permissions;
     * false before onCreate or if the package lookup failed.
     */
    static boolean gpsAccuracyDesired() {
        return AppDelegate._gpsAccuracyDesired;
    }

    static void onCreate(Application app, String applicationId, String versionName, String nameSuffix)
    {
        Core.logr("lifecycle: app: onCreate");

        Core.setApplication(app);

        // set up top level uncaught exception handler
        Core.logd("setting uncaught ex handler");
        // Reports any uncaught throwable, then ends the process with status 1 so nothing keeps
        // running after the crash. The native crash reporter is used only when the native
        // libraries are loaded; if it throws, the Java reporter sends the original throwable with
        // a note about the native failure.
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread,
                                          Throwable throwable)
            {
                Core.loge("unhandled exception handler");
                Core.loge(thread.toString());
                throwable.printStackTrace();
                if (LibLoader.loaded()) {
                    try {
                        CrashReporter.instance().dumpThrowableAndCrash(
                                throwable, "Java Exception");
                    }
                    catch (Throwable exc) {
                        JavaReporter
                                reporter = JavaReporter.instance();
                        reporter.set("NativeReporter", "Failed. Fallback on jreporter. " + exc.getMessage());
                        reporter.setCrashedInfo(throwable);
                        reporter.send(true);
                    }
                }
                else {
                    JavaReporter
                            reporter = JavaReporter.instance();
                    reporter.setCrashedInfo(throwable);
                    reporter.send(true);
                }

                Core.loge("exiting");
                System.exit(1);
            }
        };
        // Installed before the rest of onCreate, so an exception escaping any later step is
        // reported by it.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // find out if the app has requested the GPS permission
        try {
            Context ctx = app.getApplicationContext();
            PackageManager pm = ctx.getPackageManager();
            // GET_PERMISSIONS is needed for requestedPermissions to be filled; the array is null
            // when the manifest requests none.
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (null != requestedPermissions) {
                for (String perm : requestedPermissions) {
                    if ("android.permission.ACCESS_FINE_LOCATION".equals(perm)) {
                        AppDelegate._gpsAccuracyDesired = true;
                        break;
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Core.loge("Unable to check for permissions in the manifest");
        }

        // Force-load ClassLoaderWrapper.
        try {
            // A failure here is reported without exiting. It is then rethrown as a
            // RuntimeException, so onCreate stops before the SDK and native setup.
            app.getClassLoader().loadClass(com.mz.jix.ClassLoaderWrapper.class.getName());
        }
        catch (Exception exc) {
            Core.loge("Exception caught while attempting to load ClassLoaderWrapper.");
            JavaReporter.instance().setCrashedInfo(exc);
            JavaReporter.instance().send(false);
            throw new RuntimeException("Exception caught while attempting to load ClassLoaderWrapper. ", exc);
        }

        FacebookSdk.sdkInitialize(app.getApplicationContext());

        Core.scheduleGadidFetch(app);

        // initialize native layer
        String game_lib_name = String.format("ix.%s.%s.%s", applicationId, versionName, nameSuffix);
        String[] lib_names = {
                "fmod",
                game_lib_name,
        };

        // Log the doze and power-save broadcasts; they reach only receivers registered at run time.
        DozeDetectionReceiver dozeReceiver = new DozeDetectionReceiver();
        IntentFilter dozeFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        dozeFilter.addAction(dozeReceiver.ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED);
        dozeFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Registered before the library load and regardless of its result, so these broadcasts are
        // logged even when native setup is skipped.
        app.getApplicationContext().registerReceiver(dozeReceiver, dozeFilter);

        LibLoader.load(app, lib_names);
        if (LibLoader.loaded()) {
            // Native create runs only after the libraries report loaded. The locale receiver is
            // registered here and unregistered in onTerminate under the same LibLoader.loaded()
            // check, so the two stay paired.
            nativeOnCreate(app);

            // Add a Broadcast Receiever to listen for device locale changed events.
            IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            app.getApplicationContext().registerReceiver(_localeChangedReceiver, filter);

            Core.logd("lifecycle: app: on create done");
        }
        else {
            Core.logw("skipping native create due to native load failure");
        }
    }

    static void onTerminate(Application app)
    {
        Core.logr("lifecycle: app: on terminate");

        if (LibLoader.loaded()) {
            app.getApplicationContext().unregisterReceiver(_localeChangedReceiver);
            nativeOnTerminate(app);
        }
    }

    static void onLowMemory(Application app)
    {
        Core.logw("lifecycle: app: on low memory");

        if (LibLoader.loaded()) {
            nativeOnLowMemory(app);
        }
    }

    /**
     * The level is passed to native code unchanged; without loaded libraries only the warning is
     * logged.
     */
    static void onTrimMemory(Application app, int level)
    {
        Core.logw("lifecycle: app: on trim memory");

        if (LibLoader.loaded()) {
            nativeOnTrimMemory(app, level);
        }
    }

    private static native void nativeOnTrimMemory(Application app, int level);
    private static native void nativeOnLowMemory(Application app);
    private static native void nativeOnTerminate(Application app);
    private static native void nativeOnCreate(Application app);

    static void onConfigurationChanged(Application app, Configuration config)
    {
        Core.logd("lifecycle: app: on config change");
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW for it, starting that activity from
     * the activity Core.getActivity() returns.
     */
    static void openUrl(String url) {
        Core.logd("operUrl: url=" + url);
        Activity activity = Core.getActivity();
        Uri u = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, u);

        activity.startActivity(i);
    }

    /**
     * Written only by onCreate and read through gpsAccuracyDesired.
     */
    private static boolean _gpsAccuracyDesired = false;

    /**
     * A single receiver instance, so the unregister in onTerminate passes the same object that
     * onCreate registered.
     */
    private static LocaleChangedReceiver _localeChangedReceiver = new LocaleChangedReceiver();

//**************************

    static class RegisterPushObserver extends EventObserver {
        /**
         * The Application is kept from construction; onIxEvent ignores name and extra and always
         * registers for push with it.
         */
        Application _app;

        RegisterPushObserver(Application app) {
            _app = app;
        }

        public void onIxEvent(String name, Object extra) {
            Core.logd("calling PushManager.instance().registerForPush");
            PushManager.instance().registerForPush(_app);
        }
    }

//**************************

    static class UnregisterPushObserver extends EventObserver {
        /**
         * Same pattern as RegisterPushObserver, but each event unregisters from push.
         */
        Application _app;

        UnregisterPushObserver(Application app) {
            _app = app;
        }

        public void onIxEvent(String name, Object extra) {
            Core.logd("calling PushManager.instance().unregisterForPush(this._app)");
            PushManager.instance().unregisterForPush(_app);
        }
    }
}
