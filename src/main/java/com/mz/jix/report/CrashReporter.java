/*
 * A lazily created singleton whose methods pass key/value data, the marks for app start and end,
 * and a Java throwable on to native code; it keeps no state of its own.
 */
package com.mz.jix.report;

import android.util.Log;

/**
 * The engine's crash reporter: every call hands its data to the engine.
 */
public class CrashReporter
{
    private static CrashReporter _instance = null;

    public static CrashReporter instance()
    {
        if (_instance == null) {
            _instance = new CrashReporter();
        }
        return _instance;
    }

    private CrashReporter()
    {
    }

    public void checkpoint(String key, String value) { nativeCheckpoint(key, value); }

    public void setCrashData(String key, String value) { nativeSetCrashData(key, value); }

    public void appendCrashData(String key, String value) { nativeAppendCrashData(key, value); }

    public void markAppStart() { nativeMarkAppStart(); }

    public void markAppEnd() { nativeMarkAppEnd(); }

    /**
     * The Throwable is first turned into its stack-trace text, since only strings cross to native
     * code; the reason goes along with it.
     */
    public void dumpThrowableAndCrash(Throwable throwable, String reason)
    {
        nativeDumpThrowableAndCrash(Log.getStackTraceString(throwable), reason);
    }

    private static native void nativeCheckpoint(String key, String value);
    private static native void nativeSetCrashData(String key, String value);
    private static native void nativeAppendCrashData(String key, String value);
    private static native void nativeMarkAppStart();
    private static native void nativeMarkAppEnd();
    private static native void nativeDumpThrowableAndCrash(String stackTrace, String reason);
}
