/*
 * Acts only on screen-off and screen-on broadcasts, using the wake lock DrivingActivity keeps in a
 * static field. While that field is null, nothing happens.
 */
package com.teltazo.tcgooutdriver.servers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltazo.tcgooutdriver.DrivingActivity;

/**
 * Keeps the CPU awake for the trace while the screen is off: screen off takes the driving
 * screen's wake lock, screen on lets it go.
 */
public class TrackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // The isHeld checks mean repeated screen-off events do not stack acquires, and
            // screen-on releases only a lock that is actually held.
            if (DrivingActivity.wakeLock != null && !DrivingActivity.wakeLock.isHeld()) {
                DrivingActivity.wakeLock.acquire();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            if (DrivingActivity.wakeLock != null && DrivingActivity.wakeLock.isHeld()) {
                DrivingActivity.wakeLock.release();
            }
        }
    }
}
