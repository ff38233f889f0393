/*
 * Sends the app's push receiver broadcasts shaped like the push SDK's, then checks whether an
 * activity starts, whether a notification is posted, what is saved, and where a tap on the
 * notification leads. The outcome depends on which package the faked ActivityManager reports as
 * the top task, which tasks sets before each push or tap. push and tasks are also used by
 * PushedOrderTest.
 */
package com.teltazo.tcgooutdriver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as the push SDK delivers them, and the tap on their notification. */
public class PushReceiverTest extends AppTestBase {
    /**
     * Package names reported as task tops. APP first means the app is in front; LAUNCHER first
     * means the app is in the background.
     */
    static final String APP = "com.teltazo.tcgooutdriver", LAUNCHER = "com.android.launcher";

    @Test
    public void aNewOrderInTheBackgroundIsNoticedAndItsTapOpensMainWithTheOrder() throws Exception {
        // The launcher is on top, so the app is in the background.
        tasks(LAUNCHER, APP);
        push(context(), 11, ORDER_SENT, "您有新的订单");

        // In the background, a new order starts nothing. It saves the order number and posts
        // notification 2 with the summary as its text.
        assertNull(app().getNextStartedActivity());
        assertEquals(ORDER_SENT, prefs("orderInfo").getString("OrderNo", ""));
        Notification notice = notices().getNotification(2);
        assertEquals("您有新的订单", notice.extras.getString(Notification.EXTRA_TEXT));

        // Sending the notification's PendingIntent and then idling the looper lets the tap's
        // handler run. The activities it starts are recorded in order.
        notice.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent order = app().getNextStartedActivity();
        assertEquals(PushNewOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(ORDER_SENT, order.getStringExtra("orderNo"));
        // The offer screen is started first, and MainActivity after it.
        assertEquals(MainActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherTypeIsOnlyNoticedAndItsTapOpensMainOrWithNoTaskTheLauncherEntry() throws Exception {
        tasks(APP);
        push(context(), 13, "100001", "系统消息");
        assertNull(app().getNextStartedActivity());
        Notification notice = notices().getNotification(2);

        // From here on, started intents must resolve to a declared activity.
        app().checkActivities(true);
        tasks(LAUNCHER, APP);
        notice.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // With the app in the background, a tap on this other push type opens MainActivity alone.
        assertEquals(MainActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertNull(app().getNextStartedActivity());

        // With no task at all, the tap goes to WelcomeActivity instead, with KILL set to true in
        // its CONTENT bundle.
        tasks();
        notice.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = app().getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBundleExtra("CONTENT").getBoolean("KILL"));
    }

    @Test
    public void anEmptySummaryShowsNothingAndAPushMissingAKeyIsDropped() throws Exception {
        tasks(APP);
        // An empty summary posts no notification and saves nothing.
        push(context(), 11, ORDER_SENT, "");
        // This JSON lacks the dataid key that push always sends, so the push is dropped.
        sendPush(context(), "{\"summary\":\"您有新的订单\",\"title\":\"代驾\",\"orderno\":\"100007\",\"typeid\":11}");

        assertNull(app().getNextStartedActivity());
        assertEquals(0, notices().size());
        assertEquals("", prefs("orderInfo").getString("OrderNo", ""));
    }

    /** Sends a push as the push SDK broadcasts it. */
    static void push(Context context, int type, String orderNo, String summary) {
        // dataid is always "9". typeid is written as a JSON number, not a string.
        sendPush(context, "{\"summary\":\"" + summary + "\",\"title\":\"代驾\",\"orderno\":\"" + orderNo
                + "\",\"dataid\":\"9\",\"typeid\":" + type + "}");
    }

    private static void sendPush(Context context, String json) {
        // The category and package are set to the app's own, so the broadcast goes to the app's
        // receiver.
        context.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .addCategory(context.getPackageName()).setPackage(context.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, json));
        // Idling the main looper delivers the broadcast before this returns, so callers can check
        // its effects straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the ActivityManager report one task per package, the first on top. */
    static void tasks(String... packages) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String p : packages) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // Each task's top component is p.Main in package p. Passing no packages gives an empty
            // task list.
            task.topActivity = new ComponentName(p, p + ".Main");
            tasks.add(task);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(tasks);
    }

    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private org.robolectric.shadows.ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
