/*
 * Loads native libraries by name with System.loadLibrary and keeps static state for later code:
 * loaded() is true only once every name has loaded, and nativeLoadFailure() gives the first one
 * that failed. Each call resets both, so a later call replaces an earlier result.
 */
package com.mz.jix.libload;

import android.content.Context;

import com.mz.jix.Core;

/**
 * Loads the native libraries in order and stops at the first one that fails, keeping which
 * library failed and why.
 */
public class LibLoader
{
    /**
     * The library that failed and its Throwable, for link problems an UnsatisfiedLinkError.
     */
    public static class NativeLoadFailure
    {
        public final String library;
        public final Throwable throwable;

        NativeLoadFailure(String library, Throwable throwable)
        {
            this.library = library;
            this.throwable = throwable;
        }
    }

    private static boolean _loaded = false;
    private static NativeLoadFailure _failure = null;

    public static void load(Context context, String[] names)
    {
        _loaded = false;
        _failure = null;
        for (String name : names) {
            try {
                Core.logd("libload: loading " + name);
                System.loadLibrary(name);
            } catch (Throwable t) {
                Core.loge("libload: failed to load " + name + ": " + t);
                _failure = new NativeLoadFailure(name, t);
                return;
            }
        }
        // Reached only when no name failed, so an empty array also counts as loaded.
        _loaded = true;
    }

    public static boolean loaded()
    {
        return _loaded;
    }

    public static NativeLoadFailure nativeLoadFailure()
    {
        return _failure;
    }
}
