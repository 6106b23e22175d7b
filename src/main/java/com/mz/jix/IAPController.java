package com.mz.jix;

import android.content.Intent;

/**
 * The purchase hooks of MainActivity. This code starts no purchase: the hooks log what they get.
 */
public class IAPController
{
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Core.logd("iap: onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
    }

    public static void shutdown()
    {
        Core.logd("iap: shutdown");
    }
}
