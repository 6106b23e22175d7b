/*
 * Exercises the paths by which engine notes, intents and system broadcasts reach the app and come
 * back as posted notes or logs. Notes sent through EventManager.onNativeNote open URLs and
 * register or unregister push. onNewIntent turns push extras into a JSON note. Back, locale
 * changes and power-state broadcasts reach their handlers. Each test collects posted notes with
 * observe and calls idle before checking results of posted work.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class NotesTest extends AppTest
{
    @Test
    public void openUrlNoteOpensTheUrl()
    {
        MainActivity main = start();
        // The OpenUrlNote payload is the URL itself; the activity starts an ACTION_VIEW intent
        // whose data string is that URL.
        EventManager.onNativeNote("OpenUrlNote", "https://example.com/news");
        idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        // openUrl takes the same route without a note.
        AppDelegate.openUrl("https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushRegistrationPostsTheKeptToken() throws Exception
    {
        start();
        List<Object> registered = observe(PushManager.kPushRegisteredNote);
        List<Object> unregistered = observe(PushManager.kPushUnregisteredNote);

        EventManager.onNativeNote("RegisterPush", null);
        idle();
        HashMap<?, ?> registration = (HashMap<?, ?>) registered.get(0);
        // The token is created once and kept in preferences, so reading it again here returns the
        // same value that the registration posted.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("token"));
        assertEquals("gcm", registration.get("service"));
        // The registration is posted through the engine as well as to observers.
        assertTrue(engine().contains("EventManager.nativePostIxNote"));

        EventManager.onNativeNote("UnregisterPush", null);
        idle();
        assertEquals(1, unregistered.size());

        // a token refresh reaches the service that the manifest names, which posts the token
        Application app = RuntimeEnvironment.getApplication();
        // The manifest has to declare FcmInstanceIDListenerService for the INSTANCE_ID_EVENT
        // action in this package, and it has to be the first match.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(FcmInstanceIDListenerService.class.getName(), services.get(0).serviceInfo.name);
        // Starting the service runs its token refresh, which posts a second registration equal to
        // the first because the kept token has not changed.
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(registration, registered.get(1));
    }

    @Test
    public void tappedPushPostsItsExtrasAsJson() throws Exception
    {
        MainActivity main = start();
        List<Object> pushes = observe("PushServiceReceivedRemoteNote");

        // Each extra becomes a JSON member; the payload string is nested as an object, so gift
        // reads back as the number 3, while msg stays a string.
        main.onNewIntent(new Intent().putExtra("payload", "{\"gift\":3}").putExtra("msg", "hello"));
        JSONObject json = new JSONObject((String) ((HashMap<?, ?>) pushes.get(0)).get("json"));
        assertEquals(3, json.getJSONObject("payload").getInt("gift"));
        assertEquals("hello", json.getString("msg"));

        // An intent without extras posts nothing, leaving the count at one.
        main.onNewIntent(new Intent());
        assertEquals(1, pushes.size());
    }

    @Test
    public void backLocaleAndDozeReachTheirHandlers()
    {
        MainActivity main = start();
        List<Object> back = observe("kOnBackPressed");
        List<Object> locales = observe(LocaleChangedReceiver.kLocaleChangedNote);

        main.onBackPressed();
        assertEquals(1, back.size());

        // The fr-rFR qualifier is reported as the locale fr_FR.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        main.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        assertEquals("fr_FR", ((HashMap<?, ?>) locales.get(0)).get("locale"));

        // Each of the three broadcasts logs the matching PowerManager state, and all three are
        // false under the test's defaults.
        main.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        main.sendBroadcast(new Intent("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"));
        main.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        idle();
        String log = ShadowLog.getLogsForTag("jix").toString();
        assertTrue(log.contains("doze pm.isDeviceIdleMode(): false"));
        assertTrue(log.contains("doze pm.isLightDeviceIdleMode(): false"));
        assertTrue(log.contains("doze pm.isPowerSaveMode(): false"));
    }
}
