package com.mz.jix;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Logs power-state broadcasts. Only the three actions checked below produce output; any other
 * action is ignored.
 */
public class DozeDetectionReceiver extends BroadcastReceiver {

    /**
     * This broadcast has no public PowerManager constant, so its action string is spelled out
     * here.
     */
    final String ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED";

    @TargetApi(Build.VERSION_CODES.N_MR1)
    @Override
    public void onReceive(Context context, Intent intent) {
        printDozeStatus(context, intent);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void printDozeStatus(Context context, Intent intent) {
        //Get the PowerManager object through the context object
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //Invoke the isDeviceIdleMode() method in API version 23 and above, which detects whether the device is operating in Doze mode.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Each check matches exactly one action, so a single broadcast logs at most one line.
            if(intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)){
                Core.logr("doze pm.isDeviceIdleMode(): " + pm.isDeviceIdleMode());
            }
        }
        //Invoke the isLightDeviceIdleMode() method in API version 25 and above, which detects if your device is in light Doze mode
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            if (intent.getAction().equals(ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED)){
                Core.logr("doze pm.isLightDeviceIdleMode(): " + isLightDeviceIdleMode(context));
            }
        }
        //Invoke the isPowerSaveMode() method in API version 21 and above to detect if the system is in power save mode
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)){
                Core.logr("doze pm.isPowerSaveMode(): " + pm.isPowerSaveMode());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static boolean isLightDeviceIdleMode(Context context){
        boolean isLightDeviceIdle = false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (null == pm){
            return isLightDeviceIdle;
        }
        // The public API does not expose this, so query the underlying service via reflection
        try {
            // Reads PowerManager's private "mService" field. If the field or method is absent on a
            // platform build, the exception is caught and logged, and false is returned.
            Field mServiceField = pm.getClass().getDeclaredField("mService");
            mServiceField.setAccessible(true);
            Object powerManagerService = mServiceField.get(pm);
            Method isLightDeviceIdleModeMethod = powerManagerService.getClass().getDeclaredMethod("isLightDeviceIdleMode");
            isLightDeviceIdleModeMethod.setAccessible(true);
            // The invoke result is unboxed to a primitive boolean.
            isLightDeviceIdle = (boolean)isLightDeviceIdleModeMethod.invoke(powerManagerService);
        } catch (NoSuchFieldException | IllegalAccessException
                | NoSuchMethodException | InvocationTargetException e) {
            Core.loge("Reflection failed for isLightDeviceIdleMode: " + e.toString());
        }
        return isLightDeviceIdle;
    }
}
