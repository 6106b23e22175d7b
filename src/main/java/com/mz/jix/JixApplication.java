/*
 * Forwards the Application's lifecycle callbacks to AppDelegate, and at creation also passes the
 * build's application id, version name and ABI flavor.
 */
package com.mz.jix;

import android.app.Application;
import android.content.res.Configuration;

import com.dranonix.ody.BuildConfig;

/**
 * The app's Application: forwards its lifecycle to AppDelegate.
 */
public class JixApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs after super.onCreate, so the Application is fully set up before AppDelegate uses
        // it.
        AppDelegate.onCreate(this, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME, BuildConfig.FLAVOR_abi);
    }

    @Override
    public void onTerminate()
    {
        // AppDelegate runs before super.onTerminate, the reverse of the other callbacks, which
        // call super first.
        AppDelegate.onTerminate(this);
        super.onTerminate();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        AppDelegate.onLowMemory(this);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        AppDelegate.onTrimMemory(this, level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        AppDelegate.onConfigurationChanged(this, newConfig);
    }
}
