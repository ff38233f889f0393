/*
 * Handles the tap on a notification posted by MyReceiver. It reads the type id and order number,
 * asks ForegroundChecker whether the app has a task, and opens the matching screen. With no task
 * (state 3), it launches the app through its launch intent; otherwise it opens MainActivity with
 * the type's screen stacked on top.
 */
package com.teltazo.tcgooutdriver.servers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltazo.tcgooutdriver.CancelActivity;
import com.teltazo.tcgooutdriver.MainActivity;
import com.teltazo.tcgooutdriver.PushNewOrderActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //获取参数
        Integer typeId = intent.getIntExtra("typeId", -1);
        String orderNo = intent.getStringExtra("orderNo");
        int foregroundState = ForegroundChecker.getForegroundState(context,"com.teltazo.tcgooutdriver");
        if (3 == foregroundState) {
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.teltazo.tcgooutdriver");
            // This branch ignores typeId and orderNo; the launched activity receives only a bundle
            // under "CONTENT" with "KILL" set to true.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Bundle bundle = new Bundle();
            bundle.putBoolean("KILL", true);
            launchIntent.putExtra("CONTENT", bundle);
            context.startActivity(launchIntent);

        } else {
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            Intent pushIntent = new Intent();

            // Comparing the boxed typeId with an int literal unboxes it, so values are compared. A
            // missing extra defaults to -1 and leaves pushIntent without a target class.
            if (typeId == 14 || typeId == 12) {
                pushIntent.setClass(context.getApplicationContext(), CancelActivity.class);
                pushIntent.putExtra("type", typeId);
                pushIntent.putExtra("orderNo", orderNo);

            } else if (typeId == 11) {
                pushIntent.setClass(context.getApplicationContext(), PushNewOrderActivity.class);
                pushIntent.putExtra("orderNo",orderNo);
            }
            // MainActivity is stacked below the target, so pressing back returns to it; a type
            // with no screen opens MainActivity alone.
            context.startActivities(pushIntent.getComponent() == null ? new Intent[]{mainIntent}
                    : new Intent[]{mainIntent, pushIntent});
        }
    }

}
