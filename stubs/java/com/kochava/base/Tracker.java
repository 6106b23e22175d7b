// Stand-in for Kochava's attribution tracker (not served by any registry), called members only:
// configure keeps the configuration, getAttribution returns the attribution cached on the device
// (preferences "kochava", key "attribution"; empty until one is cached), getVersion its own
// version. It talks to no server.
package com.kochava.base;

import android.content.Context;

public class Tracker
{
    public static final int LOG_LEVEL_NONE = 0;

    static final String kPrefs = "kochava";
    static final String kAttribution = "attribution";

    private static Configuration _configuration = null;

    public static class Configuration
    {
        final Context context;
        String appGuid;
        int logLevel;
        AttributionUpdateListener attributionUpdateListener;

        public Configuration(Context context)
        {
            this.context = context;
        }

        public Configuration setAppGuid(String appGuid)
        {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel)
        {
            this.logLevel = logLevel;
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener)
        {
            this.attributionUpdateListener = listener;
            return this;
        }
    }

    public static void configure(Configuration configuration)
    {
        _configuration = configuration;
    }

    public static String getAttribution()
    {
        if (_configuration == null) {
            return "";
        }
        return _configuration.context.getSharedPreferences(kPrefs, Context.MODE_PRIVATE).getString(kAttribution, "");
    }

    public static String getVersion()
    {
        return "StandIn 1.0.0";
    }
}
