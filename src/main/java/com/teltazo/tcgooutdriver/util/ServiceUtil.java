/*
 * Searches at most 100 running services for an exact class-name match. A service beyond the first
 * 100 is reported as not running. On newer Android versions the list holds only this app's own
 * services.
 */
package com.teltazo.tcgooutdriver.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtil {
    /** True when a service with the given class name is among the running services. */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
