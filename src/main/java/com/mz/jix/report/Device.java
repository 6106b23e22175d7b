/*
 * Static holders written by the setters and read as plain fields; nothing here computes or checks
 * a value.
 */
package com.mz.jix.report;

import android.view.DisplayCutout;

/**
 * Device metrics kept for the engine, which reads these fields.
 */
public class Device
{
    /**
     * Surface size in pixels; after the tests' 1920 by 1080 surface change they read 1080 wide and
     * 1920 high.
     */
    public static int surfaceWidth;
    public static int surfaceHeight;
    public static int realDeviceWidth;
    public static int realDeviceHeight;
    /**
     * Null until a cutout is set.
     */
    public static DisplayCutout displayCutout;

    public static void setSurfaceSize(int width, int height)
    {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public static void setRealDeviceSize(int width, int height)
    {
        realDeviceWidth = width;
        realDeviceHeight = height;
    }

    public static void setDisplayCutout(DisplayCutout cutout)
    {
        displayCutout = cutout;
    }
}
