/*
 * Checks ActivityDelegate's referral store and its Kochava start-up. The first test sets referrer
 * data and the referrer URL separately, then shows that clearing the data leaves the URL. The
 * second runs initializeKochava three times against the attribution kept in the kochava
 * preferences. With nothing cached, no deferred data reaches the engine. With a cached deep link
 * it does, and the referrer client is not asked. With text that is not JSON, a parse error is
 * logged and the handler is still called.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class KochavaTest extends AppTest
{
    /**
     * Reads the whole jix log as one string, fresh at each call, so every check sees the lines
     * logged up to that point.
     */
    static String log()
    {
        return ShadowLog.getLogsForTag("jix").toString();
    }

    @Test
    public void referralStoreKeepsDataAndUrlApart()
    {
        start();
        ActivityDelegate.setReferrerData("utm_source=ad");
        ActivityDelegate.setReferrerURL("utm_source=store");
        assertEquals("utm_source=ad", ActivityDelegate.getReferralData());

        ActivityDelegate.clearReferralData();
        // Cleared data reads back as an empty string, not null.
        assertEquals("", ActivityDelegate.getReferralData());
        assertEquals("utm_source=store", ActivityDelegate.getReferrerURL());
    }

    @Test
    public void kochavaStartsAndHandsOnTheCachedAttribution()
    {
        start();
        clearEngine();
        ActivityDelegate.initializeKochava("");
        idle();
        assertTrue(log().contains("API not available on the current Play Store app"));
        assertTrue(log().contains("KFeature: 1.0.0"));
        assertTrue(log().contains("kochava: init done"));
        assertFalse(engine().contains("nativeHandleKochavaDeferredData"));
        // The user agent is the runtime's own string, which the test pins exactly.
        assertEquals("Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)", ActivityDelegate.getKochavaUserAgent());

        // a stored referrer URL: the referrer client is not asked again
        ActivityDelegate.setReferrerURL("utm_source=store");
        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("kochava", Context.MODE_PRIVATE);
        cache.edit().putString("attribution", "{\"click\":{\"deeplink\":\"game://gift/7\"}}").commit();
        // Clearing the log here lets the following assertFalse checks see only the second start,
        // not the first one's "API not available" line.
        ShadowLog.clear();
        ActivityDelegate.initializeKochava("");
        idle();
        assertFalse(log().contains("API not available on the current Play Store app"));
        assertFalse(log().contains("Error parsing"));
        assertTrue(engine().contains("ActivityDelegate.nativeHandleKochavaDeferredData"));

        // Overwriting the cached attribution with text that cannot be parsed; clearEngine resets
        // the engine record so the next contains check proves a fresh call.
        cache.edit().putString("attribution", "not json").commit();
        clearEngine();
        ActivityDelegate.initializeKochava("");
        idle();
        assertTrue(log().contains("Error parsing Kochava Attribution Data"));
        assertTrue(engine().contains("ActivityDelegate.nativeHandleKochavaDeferredData"));
    }
}
