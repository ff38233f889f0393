/*
 * The static isRunning flag follows the service's lifetime for other code in the same process: it
 * is set on create and on every start, and cleared on destroy. keepAlive is read at each start, so
 * it must be set before startService for that start to use it.
 */
package com.teltazo.tcgooutdriver.servers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the trace runs. keepAlive asks the system to restart it if it is killed.
 */
public class MonitorService extends Service {
    public static boolean isRunning = false;
    public static boolean keepAlive = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        return keepAlive ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is only ever started.
        return null;
    }
}
