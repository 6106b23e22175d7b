/*
 * Static bridge between the Android activity lifecycle and a native engine: lifecycle, surface and
 * app-start callbacks log, update Java helpers such as Core, KeyboardManager and the crash
 * reporter, then forward to the matching native methods. The native start in appStart runs only
 * when the native library is loaded and Core does not yet report the main thread as loaded, and it
 * registers observers for opening URLs and push registration. Location permission requests feed
 * LocationEngine at coarse or fine accuracy. Install-referrer data lives in a private shared
 * preferences file, and initializeKochava relies on the app id that onCreate reads, so onCreate
 * must come first. Notification extras from intents are merged into one JSON note for the event
 * manager.
 */
package com.mz.jix;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.Device;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDelegate {
    /**
     * Key under which a failed tracker initialization stores its stack trace in the crash
     * reporter's data.
     */
    private static final String kCrashKeyKochava = "Kochava";

    public static final String TAG = "jix";

    /**
     * Read from the app's string resources in onCreate and null until then; the tracker
     * configuration in initializeKochava uses whatever it holds.
     */
    private static String _kochavaAppID;
    private static Tracker _kochava;

    /**
     * Immersive system UI flags are applied only from this API level (19) on; earlier devices skip
     * hideSystemUI entirely.
     */
    private static int HIDE_NAVIGATION_API_LEVEL = Build.VERSION_CODES.KITKAT;

    /**
     * These values serve both as permission request codes and as the selector for
     * checkIfPermissionGranted, so the code passed to requestPermissions comes back unchanged in
     * onRequestPermissionsResult.
     */
    private static final int kRequestPermissionCoarseLocationState = 1;
    private static final int kRequestPermissionFineLocationState = 2;

    /**
     * Shared preferences file holding both the referrer string and the referral URL; the referrer
     * client writes the same value to both keys.
     */
    public static final String referralReceiverFile = "ReferralReceiver";
    public static final String referrerKey = "referrer";
    private static final String referralurlKey = "referralurl";


    // -------------------

    // Referrer data is kept in the ReferralReceiver shared preferences
    @NonNull
    public static String getReferralData() {
        // Returns "" when nothing is stored, and also when the key holds a non-string value, in
        // which case getString throws ClassCastException, which is logged.
        SharedPreferences share= Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
        String result;
        try{
            result = share.getString(referrerKey, "");
        } catch (ClassCastException e) {
            Core.loge("Error getting the Referrer string, it's not stored as a string. \n " + e.getMessage());
            result = "";  // error
        }

        return result;
    }

    public static void setReferrerData(@NonNull String referrerData) {
        SharedPreferences share= Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following get sees the new value.
        share.edit().putString(referrerKey, referrerData).apply();
    }

    public static void clearReferralData() {
        SharedPreferences share= Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
        // Stores an empty string instead of removing the key, so getReferralData returns "" in
        // both cases.
        share.edit().putString(referrerKey, "").apply();
    }

    @NonNull
    public static String getReferrerURL() {
        // Same fallback as getReferralData: "" when absent or not a string. initializeKochava
        // treats an empty result as meaning the referrer still has to be fetched.
        SharedPreferences share= Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
        String result;
        try{
            result = share.getString(referralurlKey, "");
        } catch (ClassCastException e) {
            Core.loge("Error getting the ReferralClient string, it's not stored as a string. \n " + e.getMessage());
            result = "";  // error
        }

        return result;
    }

    public static void setReferrerURL(@NonNull String referrerURL) {
        SharedPreferences share= Core.getApp().getSharedPreferences(referralReceiverFile, Context.MODE_PRIVATE);
        // Set by the install referrer callback once a referrer is read; a non-empty value stops
        // later initializeKochava calls from starting the referrer client again.
        share.edit().putString(referralurlKey, referrerURL).apply();
    }


    // -------------------

    public static String getKochavaAppID() {
        // null until onCreate has run.
        return _kochavaAppID;
    }

    public static String getKochavaUserAgent() {
        // Tries three sources in turn, each only if the previous gave a blank string: the
        // http.agent system property, WebSettings.getDefaultUserAgent, and a WebSettings built
        // through its declared constructor by reflection.
        String kochavaUserAgent = System.getProperty("http.agent");
        if( kochavaUserAgent.trim().isEmpty() ) {
            kochavaUserAgent = getDefaultUserAgent(Core.getActivity().getApplicationContext());
        }

        if(kochavaUserAgent.trim().isEmpty()) {
            try {
                // Reflection fallback; any failure is logged and the blank value from the earlier
                // steps is returned.
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);
                WebSettings settings = constructor.newInstance(Core.getActivity().getApplicationContext(), null);

                kochavaUserAgent = settings.getUserAgentString();
            } catch (Exception e) {
                Core.loge("Couldn't get user agent string for Kochava! " + e.getMessage());
            }
        }

        return kochavaUserAgent;
    }

    private static String getDefaultUserAgent(Context context) {
        return android.webkit.WebSettings.getDefaultUserAgent(context);
    }

    public static void requestLocationInfo(){
        // With GPS accuracy not desired only coarse permission is needed, under request code 1;
        // otherwise coarse and fine are both required and requested together under code 2. When
        // already granted, location is collected at once instead of waiting for a permission
        // result.
        if ( !AppDelegate.gpsAccuracyDesired())
        {
            if( !checkIfPermissionGranted(kRequestPermissionCoarseLocationState) )
            {
                ActivityCompat.requestPermissions(
                        Core.getActivity(),
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        kRequestPermissionCoarseLocationState);
            }
            else
            {
                LocationEngine.instance().collectAndSendLocationInfo(false);
            }
        }
        else
        {
            // In this branch GPS accuracy is desired, so the fine check really queries
            // ACCESS_FINE_LOCATION.
            if ( checkIfPermissionGranted(kRequestPermissionCoarseLocationState) &&
                    checkIfPermissionGranted(kRequestPermissionFineLocationState) )
            {
                LocationEngine.instance().collectAndSendLocationInfo(true);
            }
            else
            {
                ActivityCompat.requestPermissions(
                        Core.getActivity(),
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        kRequestPermissionFineLocationState);
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // grantResults are not read; the current permission state is checked again, using
        // requestCode as the permission type. If fine access was refused but coarse is held,
        // location is still collected at coarse accuracy: request code 2 with fine denied and
        // coarse granted leads to collectAndSendLocationInfo(false).
        if ( !checkIfPermissionGranted(requestCode) )  // permission query / request above cancelled out!
        {
            if ( (requestCode == kRequestPermissionFineLocationState) &&
                    checkIfPermissionGranted(kRequestPermissionCoarseLocationState) )
            {
                LocationEngine.instance().collectAndSendLocationInfo(false);
            }
            return;
        }
        // Reached only when the requested permission is held; unknown request codes make
        // checkIfPermissionGranted return false and leave through the block above.
        switch (requestCode) {
            case kRequestPermissionCoarseLocationState:
                LocationEngine.instance().collectAndSendLocationInfo(false);
                break;
            case kRequestPermissionFineLocationState:
                LocationEngine.instance().collectAndSendLocationInfo(true);
                break;
        }
    }

    public static boolean checkIfPermissionGranted( int permissionType )
    {
        switch (permissionType) {
            case kRequestPermissionCoarseLocationState:
                return ContextCompat.checkSelfPermission(Core.getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            case kRequestPermissionFineLocationState:
                // Returns true without checking when GPS accuracy is not desired, so callers treat
                // fine permission as satisfied in that mode.
                return (!AppDelegate.gpsAccuracyDesired() || ContextCompat.checkSelfPermission(Core.getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            default:
                // Any other value, including unrelated request codes forwarded from
                // onRequestPermissionsResult, is logged and counts as not granted.
                Core.loge("ActivityDelegate::checkIfPermissionGranted unexpected permission type");
                return false;
        }
    }

    public static void prepareCutouts (Activity activity) {
        // API 28 and later only: the status bar is made translucent and the window may lay out
        // into the short-edge display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The window's attributes are read, changed and handed back; setAttributes is what
            // applies the new cutout mode to the window.
            final WindowManager.LayoutParams p = activity.getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(p);
        }
    }

    // Hides the system bars (immersive sticky mode) while keeping the layout stable.
    public static void hideSystemUI(View decorView) {
        if( Build.VERSION.SDK_INT >= HIDE_NAVIGATION_API_LEVEL ) {
            if (decorView != null) // not always true before we've loaded the ui for the first time
            {
                // In sticky immersive mode a swipe shows the bars briefly and they hide again on
                // their own, without these flags being cleared.
                decorView.setSystemUiVisibility(
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                // Hide the nav bar and status bar
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                                // Keep the app content focused on user interactions by hiding
                                // navigation (Back, Home) and status bars.
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        }
    }

    public static boolean onCreate (AppCompatActivity activity) {
        Core.logr("lifecycle: act del: on create");

        // Must run before initializeKochava, which configures the tracker with this id. The method
        // returns true unconditionally.
        _kochavaAppID = activity.getString(R.string.kochava_app_id);

        // for P
        prepareCutouts( activity );

        Core.logr("--------- ActivityDelegate onCreate Done ---------");
        return true;
    }

    // ------------------------------------------------------------------------
    // Kochava

    private static void initializeReferrerClient(AppCompatActivity activity) {
        // Connects to the install referrer service asynchronously; outcomes arrive in the listener
        // below.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    // On success the referrer string is stored under both preference keys, so
                    // getReferrerURL becomes non-empty and later initializeKochava calls skip this
                    // client.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        Core.logr("Connection established");
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            String referrerURL = response.getInstallReferrer();
                            Core.logr("referrerURL = " + referrerURL + ", isready = " + referrerClient.isReady() + ", begin time = " + response.getInstallBeginTimestampSeconds() + ", click time = " + response.getReferrerClickTimestampSeconds());
                            setReferrerData(referrerURL);
                            setReferrerURL(referrerURL);
                            // The connection is closed after reading in both the success path and
                            // the RemoteException path.
                            referrerClient.endConnection();
                        } catch (RemoteException e) {
                            Core.logr("RemoteException on referrerDetails");
                            referrerClient.endConnection();
                        }

                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app
                        Core.logr("API not available on the current Play Store app");
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Core.logr("Connection could not be established");
                        referrerClient.endConnection();
                        break;
                    // Starts a new connection with this same listener; there is no retry limit, so
                    // each disconnected response triggers another attempt.
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                        Core.logr("Play Store Service is not connected right now, it could be updating.");
                        referrerClient.startConnection(this);
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Only logged; no reconnection happens in this callback.
                Core.logr("onInstallReferrerServiceDisconnected");
            }
        });
    }

    public static void initializeKochava(String data){
        // The work is posted to the UI thread, so this call returns before the tracker is
        // configured.
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Get a handle to the Activity, needed for the install referrer client.
                final AppCompatActivity activity = Core.getActivity();

                // Wrap all Kochava startup code in a try/catch.
                try
                {
                    // The referrer client is started only while no referral URL is stored; it runs
                    // alongside the tracker setup that follows.
                    if (ActivityDelegate.getReferrerURL().isEmpty())
                        initializeReferrerClient(activity);


                    Core.logr("Kochava: initializing");
                    final AttributionUpdateListener attributionUpdateListener = new AttributionUpdateListener() {
                        @Override
                        public void onAttributionUpdated(@NonNull String attribution)
                        {
                            String deeplink = "";
                            try {
                                JSONObject attrObj = new JSONObject(attribution);

                                if (attrObj.has("click")) {
                                    JSONObject clickObj = attrObj.getJSONObject("click");
                                    deeplink = clickObj.getString("deeplink");
                                }
                            } catch (JSONException e) {
                                Core.loge("Error parsing Kochava Attribution Data: " + Log.getStackTraceString(e));
                            }

                            nativeHandleKochavaDeferredData(attribution, deeplink);
                        }
                    };

                    // Tracker logging is turned off, and attribution changes are delivered to the
                    // listener above.
                    final Tracker.Configuration configuration = new Tracker.Configuration(Core.getActivity().getApplicationContext())
                            .setAppGuid(_kochavaAppID)
                            .setLogLevel(Tracker.LOG_LEVEL_NONE)
                            .setAttributionUpdateListener(attributionUpdateListener);

		    Tracker.configure(configuration);

                    // Reports the tracker version with its leading non-digit characters stripped.
                    Core.forceLogging("KFeature", getVersionNumberFromVersionString(Tracker.getVersion()));
                    Core.logr("kochava: init done");

                    // When attribution is already cached, the listener is called directly so
                    // native code receives it without waiting for an update.
                    final String initialAttribution = Tracker.getAttribution();
                    if( !initialAttribution.isEmpty() )
                    {
                        Core.logd("kochava: attribution is already cached");
                        attributionUpdateListener.onAttributionUpdated(initialAttribution);
                    }
                }
                catch (Exception e)
                {
                    // Any exception during setup is logged and saved as crash data under the
                    // tracker key; the app carries on without the tracker.
                    Core.loge("kochava: initialization failed");
                    Core.loge( Log.getStackTraceString(e) );
                    CrashReporter.instance().setCrashData( kCrashKeyKochava, Log.getStackTraceString(e) );
                }
            }

            // Returns the substring from the first digit onward; a string with no digits comes
            // back unchanged. Example: "Tracker 3.10.1" becomes "3.10.1".
            private String getVersionNumberFromVersionString(String version) {
                char[] charArray = version.toCharArray();
                int lengthOfString = version.length();
                for(int i=0; i<lengthOfString; i++){
                    if(Character.isDigit(charArray[i])){
                        version = version.substring(i);
                        break;
                    }
                }
                return version;
            }
        });

        // ------------------------------------------------------------------------

    }

    public static void appStart (Application app, HashMap<String,String> launchOptions) {
        Core.logr("lifecycle: act del: app start");

        // Without the native library the native entry points cannot be called, so startup stops
        // here.
        if( !LibLoader.loaded() )
        {
            Core.logw( "lifecycle: app: skipping native app start due to so load failure" );
            return;
        }

        // Once Core reports the main thread as loaded, later calls skip the native start and only
        // leave a crash-reporter checkpoint.
        if (Core.isIxMainThreadLoaded()) {
            Core.logw( "lifecycle: act del: main thread already started -- skipping nat on start" );
            CrashReporter.instance().checkpoint( "Lifecycle", "act del: app start - ix main already loaded" );
        } else {
            Core.logr("lifecycle: act del: normal native app startup");

            // determine if we're using native app start override
            boolean appStartOverride = false;
            Context ctx = Core.getActivity().getApplicationContext();
            try {
                // Reads the appStartOverride application meta-data; only a value whose text is
                // exactly "true" selects nativeAppStartOverride. A missing package name is logged
                // and the normal start is used.
                ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                Object value = appInfo.metaData.get("appStartOverride");
                if (value != null && value.toString().compareTo("true") == 0){
                    appStartOverride = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Core.logr("Name not found! " + e.getMessage());
            }

            if ( appStartOverride ) {
                ActivityDelegate.nativeAppStartOverride(app, Core.appVersion(), Core.appVersionCode(), launchOptions);
            } else {
                ActivityDelegate.nativeAppStart(app, Core.appVersion(), Core.appVersionCode(), launchOptions);
            }

            // Obtains the location engine singleton before the observers are registered; the
            // returned instance is not kept.
            LocationEngine.instance();
            // Open-URL notes carry the URL as a String in data; it is parsed into a Uri and opened
            // with an ACTION_VIEW intent from the current activity.
            EventManager.instance().registerObserver(AppDelegate.kOpenUrlNote, new EventObserver() {
                public void onIxEvent(String eventName, Object data)
                {
                    String url = (String) data;
                    Core.logd( "url = " + url );

                    Uri uri = Uri.parse( url );
                    Intent intent = new Intent( Intent.ACTION_VIEW, uri );
                    Core.getActivity().startActivity( intent );
                }
            });
            // Push registration and unregistration notes go to observers built with the
            // Application.
            EventManager.instance().registerObserver(AppDelegate.kRegisterPush, new AppDelegate.RegisterPushObserver(app));

            EventManager.instance().registerObserver(AppDelegate.kUnregisterPush, new AppDelegate.UnregisterPushObserver(app));

            // Mark the native main thread as started so later calls skip the native start.
            Core.setIxMainThreadLoaded(true);
        }
        Core.logd( "lifecycle: act delegate: app start done" );
    }

    public static void onStart (Activity activity) {
        Core.logr("lifecycle: act delegate: onStart");

        // Root status is written to the crash data on every start, before the native callback.
        CrashReporter.instance().setCrashData( "Rooted?", "" + RootTools.isRooted() );

        ActivityDelegate.nativeOnStart( activity );
        Core.logr("lifecycle: act del: all on start done");
    }

    public static void onPause(@NonNull AppCompatActivity a) {
        Core.logr("lifecycle: act del: on pause");

        // Native code is paused before Core is marked paused and the keyboard disabled; onResume
        // runs the reverse order.
        ActivityDelegate.nativeOnPause( a );
        Core.paused();
        KeyboardManager.disable();
    }

    public static void onResume(@NonNull AppCompatActivity a) {
        Core.logr("lifecycle: act resume");

        // The keyboard manager is re-enabled with the activity's fragment manager before native
        // code resumes.
        KeyboardManager.enable( a.getSupportFragmentManager() );

        ActivityDelegate.nativeOnResume( a );
        Core.resumed();

        // The data-saver state is only logged here.
        Core.logd("isDataSaverEnabled: " + isDataSaverEnabled());
    }

    public static void onStop (Activity activity) {
        Core.logr("onStop");
        ActivityDelegate.nativeOnStop( activity );
    }

    public static void onRestart (Activity activity) {
        // Only logs; no native call is made.
        Core.logr("onRestart");
    }

    public static void onBackPressed() {
        // The keyboard is dismissed before the back note is posted to listeners.
        KeyboardManager.dismissKeyboard();

        EventManager.instance().postIxNote("kOnBackPressed");
    }

    public static void surfaceOnCreated(Activity activity, Surface surface) {
        // Only logs; native code receives the surface through surfaceOnChanged.
        Core.logr("lifecycle: nat activity surf created");
    }

    public static void surfaceOnDestroyed(Activity activity) {
        ActivityDelegate.nativeSurfaceOnDestroyed( activity );
    }

    public static void surfaceOnChanged(Activity activity, Surface surface, int format, int width, int height) {
        // set the size in the device metrics class
        int w = width, h = height;
        // Width and height are swapped when needed so w is the shorter side, giving
        // portrait-ordered sizes in any orientation. Example: 2400x1080 becomes w=1080, h=2400,
        // which both Device and native code receive.
        if( w > h )
        {
            w = height;
            h = width;
        }
        Device.setSurfaceSize( w, h );

        nativeSurfaceOnChanged( activity, surface, format, w, h );
    }

    public static void onRenderToSurface() {
    }

    public static void onActivityResult( int requestCode, int resultCode, android.content.Intent data )
    {
        Core.logd( "ActivityDelegate: onActivityResult(" + requestCode + "," + resultCode + "," + data );
        // Every result is forwarded to the purchase controller, whatever the request code.
        IAPController.onActivityResult( requestCode, resultCode, data );
    }

    //------------------------------------------------------------------------

    // A metered network counts as data saver on older APIs; newer APIs check the background restriction status.
    @TargetApi(Build.VERSION_CODES.N)
    private static boolean isDataSaverEnabled() {
        // Returns false when no connectivity service is available or the active network is not
        // metered. From API 24, a metered network counts only when background data restriction is
        // enabled for the app; disabled, whitelisted or any other status gives false.
        ConnectivityManager connMgr = (ConnectivityManager) Core.getApp().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null && connMgr.isActiveNetworkMetered()) {

            // The @TargetApi annotation covers getRestrictBackgroundStatus, which this check keeps
            // from running at API 23 or below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                return true;
            }
            switch (connMgr.getRestrictBackgroundStatus()) {
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    return false;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    return false;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    return true;
            }
        }
        return false;

    }

    //--------------------------------------------------------------------------------


    public static void checkIntentForExtraData(@NonNull Intent aIntent) {
        // Each extra becomes a key in one JSON object: values whose text parses as a JSON object
        // are nested as objects, others are kept as they are, and null values are skipped.
        // Example: extras payload="{\"a\":1}" and id="7" give {"payload":{"a":1},"id":"7"}.
        Bundle extras = aIntent.getExtras();
        if (extras != null) {
            Core.logd("push: Coming from clicked notification: ");
            JSONObject jsonifiedPushPayload = new JSONObject();
            String pushPayload;
            for (String key : extras.keySet()) {
                Object value = extras.get(key);

                if (value == null) {
                    Core.loge("Value corresponding to key does not exists");
                    continue;
                }
                Core.logd(String.format("push: Extra Data Bundled with the Intent: %s  ->  %s", key, value));
                try
                {
                    JSONObject jsonObj = null;
                    try
                    {
                        // Only JSON object text parses here; arrays or plain strings throw and
                        // fall back to the raw value.
                        jsonObj = new JSONObject(value.toString());
                    }
                    catch( JSONException e )
                    {
                        Core.logw("push: String is not valid json payload. Adding original string " + e.getMessage());
                    }
                    if(jsonObj != null)
                    {
                        jsonifiedPushPayload.put(key, jsonObj);
                    }
                    else
                    {
                        jsonifiedPushPayload.put(key, extras.get(key));
                    }
                }
                catch( JSONException e )
                {
                    // A put that throws, for example for a non-finite number, drops only that key;
                    // the other extras are still collected.
                    Core.loge( "push: Unable to jsonify the push payload! " + e.getMessage() );
                }
            }

            // A note is posted only when at least one key was added; an intent whose extras are
            // all null posts nothing.
            pushPayload = (jsonifiedPushPayload.length() <= 0) ? "" : jsonifiedPushPayload.toString();
            if(!pushPayload.isEmpty())
            {
                Core.logd("push: pushPayload: ");
                HashMap map = new HashMap();
                // The whole payload travels as a JSON string under the "json" key of the note's
                // map.
                map.put("json", jsonifiedPushPayload.toString());

                Core.logd("push: calling postIxNote with: jsonifiedPushPayload: " + jsonifiedPushPayload.toString());
                EventManager.instance().postIxNote("PushServiceReceivedRemoteNote", map);
            }
            else
            {
                Core.logd("push: pushPayload: empty");
            }
        }
    }
    // ---------------------------

    private static native void nativeAppStart          ( Application app,  String version, long versionCode, HashMap<String,String> launchOptions );
    /**
     * These are implemented in the native library that LibLoader loads; a call made before it is
     * loaded throws UnsatisfiedLinkError.
     */
    private static native void nativeAppStartOverride  ( Application app,  String version, long versionCode, HashMap<String,String> launchOptions );

    private static native void nativeOnStart           ( Activity activity );
    private static native void nativeOnStop            ( Activity activity );

    private static native void nativeOnPause           ( Activity activity );
    private static native void nativeOnResume          ( Activity activity );

    /**
     * Receives the portrait-ordered size computed in surfaceOnChanged, not the raw callback
     * values.
     */
    private static native void nativeSurfaceOnChanged  ( Activity activity,  Surface surface, int format, int width, int height );
    private static native void nativeSurfaceOnDestroyed( Activity activity );

    /**
     * Called from the attribution listener with the raw attribution text and the extracted
     * deeplink, which may be "".
     */
    private static native void nativeHandleKochavaDeferredData( String data, String deeplink );
}
