/*
 * Handles JPush broadcasts. Registration IDs, custom messages and notification opens are only
 * logged. For a received notification, its extra JSON is parsed, and if the summary is non-empty
 * it goes to showOrderNotice. That method saves the order number, then routes by type id: 12 and
 * 14 open CancelActivity at once, and 11 opens PushNewOrderActivity over MainActivity when the
 * app's task is in front. Every other case posts a notification whose tap broadcasts the type,
 * data id and order number to NotificationReceiver.
 */
package com.teltazo.tcgooutdriver.servers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.teltazo.tcgooutdriver.CancelActivity;
import com.teltazo.tcgooutdriver.MainActivity;
import com.teltazo.tcgooutdriver.PushNewOrderActivity;
import com.teltazo.tcgooutdriver.R;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器，处理极光推送的广播
 */
public class MyReceiver extends BroadcastReceiver {

    private void showOrderNotice(Context context, String title, String content, int typeId, String infoid, String OrderNo) {

        // The order number is saved as "OrderNo" in the "orderInfo" preferences before any branch
        // runs, so it is stored whichever screen or notification follows.
        SharedPreferences.Editor sped = context.getSharedPreferences("orderInfo", Context.MODE_PRIVATE).edit();
        sped.putString("OrderNo", OrderNo);
        sped.commit();

        if (typeId == 14 || typeId == 12) {
            Intent intent = new Intent(context, CancelActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", typeId);
            intent.putExtra("orderNo", OrderNo);
            context.startActivity(intent);
        } else if (typeId == 11) {
            // A state of 1 means the top task belongs to this package; states 2 (background task
            // only) and 3 (no task) both fall to the notification path.
            int foregroundState = ForegroundChecker.getForegroundState(context, "com.teltazo.tcgooutdriver");
            if (1 == foregroundState) {
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent pushIntent = new Intent();
                pushIntent.putExtra("orderNo", OrderNo);
                pushIntent.setClass(context.getApplicationContext(), PushNewOrderActivity.class);
                // Starting both intents together places MainActivity beneath PushNewOrderActivity,
                // so pressing back from the new-order screen lands on it.
                context.startActivities(new Intent[]{mainIntent, pushIntent});
            } else {
                Intent notifyintent = new Intent(context, NotificationReceiver.class);
                notifyintent.putExtra("typeId", typeId);
                notifyintent.putExtra("dataId", infoid);
                notifyintent.putExtra("orderNo", OrderNo);
                Random r = new Random();
                // A random request code gives each notification its own pending intent, so
                // FLAG_CANCEL_CURRENT does not cancel an earlier notification's intent that
                // carries other extras.
                PendingIntent pending = PendingIntent.getBroadcast(context, Math.abs(r.nextInt()), notifyintent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context);
                mBuilder.setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(pending)
                        .setSmallIcon(R.mipmap.app_logo)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/mm"), AudioManager.STREAM_SYSTEM).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                Notification notification = mBuilder.build();
                // The fixed id 2 makes each new notification replace the one shown before instead
                // of adding another.
                mNotificationManager.notify(2, notification);
            }
        } else {
            // Reached for every type id other than 11, 12 and 14; it builds the same tappable
            // notification as the type 11 background case.
            Intent notifyintent = new Intent(context, NotificationReceiver.class);
            notifyintent.putExtra("typeId", typeId);
            notifyintent.putExtra("dataId", infoid);
            notifyintent.putExtra("orderNo", OrderNo);
            Random r = new Random();
            PendingIntent pending = PendingIntent.getBroadcast(context, Math.abs(r.nextInt()), notifyintent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context);
            mBuilder.setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pending)
                    .setSmallIcon(R.mipmap.app_logo)
                    .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/mm"), AudioManager.STREAM_SYSTEM).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            Notification notification = mBuilder.build();
            mNotificationManager.notify(2, notification);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String title;
        String content;
        String OrderNo;
        String infoid;
        int typeId;
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.e("JPush", "[MyReceiver] 接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.e("JPush",
                    "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.e("JPush", "推送下来的附加信息是：" + message);
            try {
                // getString and getInt throw JSONException when a key is missing, so a payload
                // lacking any of the five keys is logged and dropped with nothing shown or saved.
                JSONObject obj = new JSONObject(message);
                content = obj.getString("summary");
                title = obj.getString("title");
                OrderNo = obj.getString("orderno");
                infoid = obj.getString("dataid");
                typeId = obj.getInt("typeid");

                // With an empty summary, nothing is shown and the order number is not saved
                // either.
                if (!TextUtils.isEmpty(content)) {
                    showOrderNotice(context, title, content, typeId, infoid, OrderNo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.e("JPush", "[MyReceiver] 用户点击打开了通知");
        }
    }

}
