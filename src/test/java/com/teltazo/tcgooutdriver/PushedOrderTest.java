/*
 * Follows a pushed order from the offer screen through accepting, the countdowns, refusing and
 * arriving at the customer, plus the cancel and paid notices that open CancelActivity. Tests sign
 * in, seed orderInfo or send a push through PushReceiverTest, launch each started intent by hand,
 * and advance the clock to drive the countdowns. The @Before step lets sounds play and records
 * them, and clears the static instance fields of the three order screens so they do not carry over
 * between tests. Several checks compare the app's toast with the message the server returns for
 * the same call, fetched directly through ApiClient.
 */
package com.teltazo.tcgooutdriver;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.teltazo.tcgooutdriver.More.ComplainActivity;
import com.teltazo.tcgooutdriver.net.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A pushed order taken and driven to the customer, and the notices about an order. */
public class PushedOrderTest extends AppTestBase {
    /**
     * Shadow of every MediaPlayer created during a test, in order of creation.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    /** The ringer is on and plays any sound asked for; each player made is kept in sounds. */
    @Before
    public void playSounds() {
        ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // With ring volume above zero and a MediaInfo supplied for every source, any sound the app
        // asks for can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // The order screens keep a static instance. Clearing all three keeps one test's screen
        // from being seen by the next test.
        PushNewOrderActivity.instance = null;
        OrderInPlaceActivity.instance = null;
        WaittingActivity.instance = null;
    }

    @Test
    public void aPushOfTheSeededOrderIsTakenToTheWaitingScreen() throws Exception {
        signIn();
        // The app is reported on top, so the new-order push starts the offer screen immediately.
        PushReceiverTest.tasks(PushReceiverTest.APP);
        PushReceiverTest.push(context(), 11, ORDER_SENT, "您有新的订单");

        Intent pushed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushNewOrderActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        PushNewOrderActivity offer = launch(PushNewOrderActivity.class, pushed);
        fix(LAT, LNG);
        advance(1000);
        // One second after launch, the offer countdown that started at 60 shows 59s.
        assertEquals("59s", text(offer, R.id.getTimes));
        // Accepting opens the trip to the customer, closes the offer, texts the customer and saves
        // the server's order as JSON under orderInfo.
        offer.findViewById(R.id.getOrder).performClick();
        Intent next = waitForStart(offer);

        assertEquals(OrderInPlaceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(offer.isFinishing());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13900000007", sms.getDestinationAddress());
        assertTrue(sms.getText().startsWith("您的代驾司机王师傅已接单"));
        assertEquals(ORDER_SENT, new JSONObject(prefs("orderInfo").getString("orderInfo", "")).getString("OrderNo"));

        final OrderInPlaceActivity going = launch(OrderInPlaceActivity.class, next);
        // The eight-minute countdown starts full and loses one second for each second advanced.
        assertEquals("00:08:00", text(going, R.id.countdown));
        fix(LAT, LNG);
        // The route is the third map overlay. It runs from the driver's fixed longitude to 116.41.
        waitFor("the route", () -> map(going).getOverlays().size() == 3);
        List<LatLng> route = ((PolylineOptions) map(going).getOverlays().get(2)).getPoints();
        assertEquals(LNG, route.get(0).longitude, 1e-9);
        assertEquals(116.41, route.get(1).longitude, 1e-9);
        advance(1000);
        assertEquals("00:07:59", text(going, R.id.countdown));

        // Arriving opens the waiting screen, texts the customer and leaves the driver in server
        // state 7.
        going.findViewById(R.id.btn_InPlace).performClick();
        next = waitForStart(going);
        assertEquals(WaittingActivity.class.getName(), next.getComponent().getClassName());
        sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertTrue(sms.getText().startsWith("您的代驾司机王师傅已到达"));
        assertEquals(7, call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getInt("CurrentState"));
    }

    @Test
    public void refusingWithConfirmClosesTheOfferAndFreesTheOrder() throws Exception {
        signIn();
        prefs("orderInfo").edit().putString("OrderNo", ORDER_SENT).commit();
        final PushNewOrderActivity offer = launch(PushNewOrderActivity.class);
        offer.findViewById(R.id.refuse).performClick();
        // Refusing asks for confirmation first. Once confirmed, the offer closes and the server's
        // detail call no longer treats the order as this driver's.
        confirm("确定要拒绝该订单");

        waitFor("the offer to close", offer::isFinishing);
        assertEquals("订单" + ORDER_SENT + "不是您的订单", refusal("GetOrderDetail2"));
    }

    @Test
    public void atZeroTheOrderIsRefusedWithoutAskingAndARefusalShowsTheMessage() throws Exception {
        signIn();
        prefs("orderInfo").edit().putString("OrderNo", ORDER_SENT).commit();
        final PushNewOrderActivity offer = launch(PushNewOrderActivity.class);
        // Thirty seconds in, the offer is still open.
        advance(30000);
        assertFalse(offer.isFinishing());
        // The ticks are posted one after another, so they may fall a little behind the clock.
        for (int i = 0; i < 40 && !text(offer, R.id.getTimes).equals("0s"); i++) {
            advance(1000);
        }
        // At 0s the order is refused without a dialog, the timeout toast is shown and the screen
        // then closes.
        assertEquals("规定时间内未接单，该订单已取消", lastToast());
        waitFor("the offer to close", offer::isFinishing);

        // A second offer screen for the same order: the server now refuses the refusal, its
        // message is shown as a toast, and the screen stays open.
        final PushNewOrderActivity again = launch(PushNewOrderActivity.class);
        again.findViewById(R.id.refuse).performClick();
        confirm("确定要拒绝该订单");
        waitForToast("订单" + ORDER_SENT + "不是您的订单");
        assertFalse(again.isFinishing());
    }

    @Test
    public void aPendingAcceptHoldsTheCountdownAndAnAnswerAfterTheScreenIsGoneIsDropped() throws Exception {
        signIn();
        prefs("orderInfo").edit().putString("OrderNo", ORDER_SENT).commit();
        PushNewOrderActivity offer = launch(PushNewOrderActivity.class);
        // After 55 seconds about five remain on the clock, so a running countdown would reach zero
        // during the next ten.
        advance(55_000);
        // The accept request stays pending until slow is closed, and then fails with the network
        // toast.
        ServerSocket slow = unanswered();
        offer.findViewById(R.id.getOrder).performClick();
        advance(1000);
        String left = text(offer, R.id.getTimes);
        advance(10_000);
        // The countdown does not move while the accept is pending, and the offer stays open past
        // its sixty seconds.
        assertEquals(left, text(offer, R.id.getTimes));
        assertFalse(offer.isFinishing());
        slow.close();
        waitForToast("网络连接失败，请稍后重试");
        online();
        advance(1000);
        // Once the request has failed, the countdown runs again.
        assertNotEquals(left, text(offer, R.id.getTimes));

        ActivityController<PushNewOrderActivity> controller = Robolectric.buildActivity(PushNewOrderActivity.class).setup();
        slow = unanswered();
        // Threads alive at this point are recorded, so that only threads started by the click are
        // joined later.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        controller.get().findViewById(R.id.getOrder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed while its accept request is still pending.
        controller.pause().stop().destroy();
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from the request threads are collected rather than lost. The
        // previous handler is restored even if joining throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            slow.close();
            joinRequestThreads(before, 5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The answer that arrives after destroy must not crash any thread.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void aRefusedOrFailedArrivalClosesTheDialogAndSaysWhy() throws Exception {
        signIn();
        // The order is still only offered, so the server refuses the arrival.
        prefs("orderInfo").edit().putString("OrderNo", ORDER_SENT).commit();
        OrderInPlaceActivity going = launch(OrderInPlaceActivity.class);
        going.findViewById(R.id.btn_InPlace).performClick();
        // The toast must match the server's own refusal message for ArriveAddress, and the loading
        // dialog must be closed.
        waitForToast(refusal("ArriveAddress"));
        assertLoadingClosed();

        // When the connection fails, the toast is the app's httpErrorLog string.
        unanswered().close();
        going.findViewById(R.id.btn_InPlace).performClick();
        waitForToast(context().getString(R.string.httpErrorLog));
        assertLoadingClosed();
    }

    @Test
    public void goingToTheCustomerCallsHimOrSaysNoPhoneAndCancelsWithConfirm() throws Exception {
        signIn();
        // The order is taken directly on the server. The response is saved as the orderInfo JSON,
        // which is where the screen reads the customer phone from.
        JSONObject order = call("ReceiveWork", "DrivingId", DRIVER_ID, "OrderNum", ORDER_SENT, "Lng", LNG, "Lat", LAT);
        prefs("orderInfo").edit().putString("OrderNo", ORDER_SENT).putString("orderInfo", order + "").commit();
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Listener count before launch, used to check that destroying the screen removes its
        // location listener.
        int listening = shadowOf(manager).getLocationUpdateListeners().size();
        ActivityController<OrderInPlaceActivity> controller = Robolectric.buildActivity(OrderInPlaceActivity.class).setup();
        final OrderInPlaceActivity going = controller.get();
        going.findViewById(R.id.callWaitter).performClick();
        // The call dialog's button dials the order's UserTell number with ACTION_CALL.
        ShadowDialog.getLatestDialog().findViewById(R.id.call).performClick();
        Intent dial = shadowOf(going).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13900000007", dial.getDataString());

        // Cancelling asks for confirmation, then closes the screen, clears orderInfo and returns
        // the driver to server state 0.
        going.findViewById(R.id.OrderCancel).performClick();
        confirm("确认取消该订单？");
        waitFor("the screen to close", going::isFinishing);
        assertTrue(prefs("orderInfo").getAll().isEmpty());
        assertEquals(0, call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getInt("CurrentState"));
        controller.pause().stop().destroy();
        // After destroy, the number of location listeners and the static instance are back to how
        // they were before launch.
        assertEquals(listening, shadowOf(manager).getLocationUpdateListeners().size());
        assertNull(OrderInPlaceActivity.instance);

        // Without UserTell in the saved order, the call icon shows a toast saying no phone is
        // known.
        order.remove("UserTell");
        prefs("orderInfo").edit().putString("orderInfo", order + "").commit();
        launch(OrderInPlaceActivity.class).findViewById(R.id.callWaitter).performClick();
        assertEquals("未获取到用户手机号", lastToast());
    }

    @Test
    public void aCancelNoticeClosesTheOrderScreensOrOpensTheComplaint() throws Exception {
        prefs("orderInfo").edit().putString("OrderNo", ORDER_SENT).commit();
        PushNewOrderActivity offer = launch(PushNewOrderActivity.class);
        // Sounds from launching the offer screen are discarded, so only the notice's sound is
        // counted.
        sounds.clear();
        // No task is reported, and the cancel push still starts CancelActivity directly.
        PushReceiverTest.tasks();
        PushReceiverTest.push(context(), 14, ORDER_SENT, "订单已取消");
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        CancelActivity cancel = launch(CancelActivity.class, notice);
        assertEquals("当前订单已被用户取消", text(cancel, R.id.tv_content));
        // Exactly one sound is created for the notice, and it is playing.
        assertEquals(1, sounds.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        // Exit closes both the notice and the offer screen underneath it.
        cancel.findViewById(R.id.exit).performClick();
        assertTrue(offer.isFinishing());
        assertTrue(cancel.isFinishing());

        cancel = launch(CancelActivity.class, notice);
        // The other button on a cancel notice opens the complaint screen.
        cancel.findViewById(R.id.cancel).performClick();
        assertEquals(ComplainActivity.class.getName(),
                shadowOf(cancel).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaidNoticeOpensTheOrderDetail() throws Exception {
        PushReceiverTest.tasks(PushReceiverTest.APP);
        // A paid notice also uses CancelActivity, with different text. Its R.id.cancel button
        // opens the paid order's detail with the order number.
        PushReceiverTest.push(context(), 12, ORDER_SENT, "订单已付款");
        CancelActivity paid = launch(CancelActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("订单已被用户付款", text(paid, R.id.tv_content));
        paid.findViewById(R.id.cancel).performClick();
        Intent detail = shadowOf(paid).getNextStartedActivity();
        assertEquals(CompleteOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ORDER_SENT, detail.getStringExtra("OrderNo"));
    }

    /** Checks the question of the confirm dialog showing and confirms it. */

    /** The server's message when it refuses the method for driver 1 and the seeded order. */
    private static String refusal(String method) throws Exception {
        // The request goes straight through ApiClient, without any screen, to get the text the app
        // is expected to show.
        Map<String, Object> params = new HashMap<>();
        params.put("DrivingId", DRIVER_ID);
        params.put("OrderNum", ORDER_SENT);
        return ApiClient.request(method, params).getMessage();
    }

    private static BaiduMap map(OrderInPlaceActivity a) {
        // The MapView is found by scanning maplayout's children. Returns null if there is none.
        ViewGroup layout = (ViewGroup) a.findViewById(R.id.maplayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof MapView) {
                return ((MapView) child).getMap();
            }
        }
        return null;
    }
}
