package com.mz.jix;

import android.os.Build;

import java.io.File;

public class RootTools
{
    private static final String[] kSuPaths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
    };

    // true when an su binary is on the usual paths or the build carries test keys
    public static boolean isRooted()
    {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : kSuPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
