package com.teltazo.tcgooutdriver;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.OnStartTraceListener;
import com.baidu.trace.Trace;
import com.teltazo.tcgooutdriver.servers.MonitorService;
import com.teltazo.tcgooutdriver.servers.TrackReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The drive: distance and fees while driving and waiting, the report, and a drive resumed from the main screen. */
public class DrivingTest extends AppTestBase {
    // About 6.0 km north of the start.
    static final double NORTH = LAT + 0.054;
    /**
     * Expected length in km of the leg from the start to NORTH, asserted to within 0.01.
     */
    static final double LEG_KM = 6.0045;

    @After
    public void stopDrivingTimers() throws Exception {
        // The screen's timer, read through reflection, is cancelled so its repeating tasks stop
        // before the next test starts.
        if (DrivingActivity.instance != null) {
            ((Timer) field("timer").get(DrivingActivity.instance)).cancel();
        }
    }

    @Test
    public void drivingBillsDistanceAndWaitingThenReportsTheOrder() throws Exception {
        String orderNo = order(true);
        fix(LAT, LNG);
        DrivingActivity screen = launch(DrivingActivity.class);
        // Ten seconds of drive time at the start position before the move.
        advance(10_000);
        fix(NORTH, LNG);
        advance(10_000);
        final TextView distance = screen.findViewById(R.id.driving_distance);
        final TextView cost = screen.findViewById(R.id.cost);
        TextView driveTime = screen.findViewById(R.id.driverTime);
        TextView waitTime = screen.findViewById(R.id.waitTime);
        // The shown figures change only after the app's request is answered on a worker thread, so
        // this waits up to 30 s of wall clock.
        waitFor("the distance query", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return distance.getText().toString().equals("6") && cost.getText().toString().equals("58");
            }
        });
        assertEquals(LEG_KM, prefs("orderInfo").getFloat("drivedistance", 0), 0.01);
        assertEquals(58, prefs("orderInfo").getFloat("driveMoney", 0), 0);
        // Two advances of 10 000 ms. The extra 60 ms each adds no whole second, so the drive time
        // is 20 s.
        assertEquals("00:00:20", driveTime.getText().toString());

        // The seeded waiting time is 900 s, and one more second makes 901, shown as 00:15:01.
        // calcTimeFee steps from 10 to 20 at that point, and the cost moves from 58 to 68
        // accordingly.
        screen.findViewById(R.id.radio_wait).performClick();
        advance(1000);
        // Drive time stays frozen while waiting.
        assertEquals("00:00:20", driveTime.getText().toString());
        assertEquals("00:15:01", waitTime.getText().toString());
        assertEquals("68", cost.getText().toString());
        assertEquals(901, prefs("orderInfo").getInt("times", 0));
        // While waiting, this button goes back to driving, so the next second is added to drive
        // time and not to wait time.
        screen.findViewById(R.id.btn_drivering).performClick();
        advance(1000);
        assertEquals("00:00:21", driveTime.getText().toString());
        assertEquals("00:15:01", waitTime.getText().toString());

        // While driving, the same button asks whether to end the drive. Confirming sends the
        // report.
        screen.findViewById(R.id.btn_drivering).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        Intent next = waitForStart(screen);

        assertEquals(CostDetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("driverOver", false));
        // The report's answer is saved as DrivingData. Its total includes the waiting fee.
        JSONObject data = new JSONObject(prefs("orderInfo").getString("DrivingData", ""));
        assertEquals(68, data.getJSONObject("UserOrder").getDouble("TotalMoney"), 0);
        // After the report, the server's status text for the order has moved on from driving.
        assertEquals("待支付", call("GetOrderDetail", "DrivingId", DRIVER_ID, "OrderNum", orderNo)
                .getJSONObject("UserOrder").getString("OrderStatusDesc"));
        assertFalse(MonitorService.isRunning);
    }

    @Test
    public void aRefusedReportShowsTheServerMessage() throws Exception {
        // The order is not started, so the server refuses the report with a message that names the
        // order.
        String orderNo = order(false);
        final DrivingActivity screen = launch(DrivingActivity.class);
        screen.findViewById(R.id.btn_drivering).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        waitForToast("订单" + orderNo + "已到达，等候中，不能进行此操作");
        assertLoadingClosed();
        // A refused report saves nothing.
        assertTrue(prefs("orderInfo").getString("DrivingData", "").isEmpty());

        // After close, the port refuses connections, so the next report fails at connect and the
        // app shows its network error text.
        unanswered().close();
        screen.findViewById(R.id.btn_drivering).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        waitForToast(context().getString(R.string.httpErrorLog));
        assertLoadingClosed();
    }

    @Test
    public void aDriveScreenMadeAgainGoesOnAndTheOldOneLeavesNothingRunning() throws Exception {
        order(true);
        fix(LAT, LNG);
        ActivityController<DrivingActivity> controller = Robolectric.buildActivity(DrivingActivity.class).setup();
        Timer old = (Timer) field("timer").get(controller.get());
        // recreate destroys the first instance and builds a new one, and the controller now
        // returns the new one.
        controller.recreate();
        final DrivingActivity screen = controller.get();
        try {
            // Timer.schedule throws IllegalStateException on a cancelled timer, which shows that
            // the old screen cancelled its own timer.
            old.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1000);
            fail("the first screen's timer still runs");
        } catch (IllegalStateException cancelled) {
            // Its periodic tasks ended with it.
        }
        // Only the new screen's track receiver is registered.
        assertEquals(1, trackReceivers());

        fix(NORTH, LNG);
        advance(10_000);
        waitFor("the distance on the new screen", 30, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(screen, R.id.driving_distance).equals("6");
            }
        });
        screen.findViewById(R.id.btn_drivering).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertEquals(CostDetailActivity.class.getName(), waitForStart(screen).getComponent().getClassName());
        // Ending the drive unregisters the track receiver.
        assertEquals(0, trackReceivers());
    }

    @Test
    public void aDriveResumedFromMainQueriesTheDistanceFromItsStart() throws Exception {
        signIn();
        // A position gathered for the driver before this drive started.
        fix(LAT - 0.1, LNG);
        LBSTraceClient before = new LBSTraceClient(context());
        before.startTrace(new Trace(context(), 0, ACCOUNT + "_王建国", 2), new OnStartTraceListener() {
            @Override
            public void onTraceCallback(int status, String message) {
            }

            @Override
            public void onTracePushCallback(byte type, String message) {
            }
        });
        // The trace points above fall in an earlier second than the drive start.
        nextSecond();
        String orderNo = order(true);
        fix(LAT, LNG);
        advance(5000);
        fix(NORTH, LNG);
        advance(5000);
        // orderInfo is cleared so the main screen has to rebuild the drive from the server.
        before.onDestroy();
        prefs("orderInfo").edit().clear().commit();

        final MainActivity main = launch(MainActivity.class);
        waitFor("the offer to go on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && ((TextView) dialog.findViewById(R.id.tv_content))
                        .getText().toString().equals("您有未完成订单，是否继续？");
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        Intent next = waitForStart(main);

        assertEquals(DrivingActivity.class.getName(), next.getComponent().getClassName());
        String start = call("GetOrderDetail2", "DrivingId", DRIVER_ID, "OrderNum", orderNo).getString("DeliveryTime");
        // DrivingStartTime is in epoch seconds, parsed from DeliveryTime in the JVM's default time
        // zone.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(start).getTime() / 1000,
                prefs("orderInfo").getInt("DrivingStartTime", 0));
        // Characters 11 to 12 of "yyyy.MM.dd HH:mm:ss" are the hour. From 22:00 to 05:59 the price
        // is 58, otherwise 38.
        int hour = Integer.parseInt(start.substring(11, 13));
        assertEquals(hour < 6 || hour >= 22 ? 58 : 38, prefs("orderInfo").getInt("Driveprice", 0));
        launch(DrivingActivity.class, next);
        // drivedistance is stored only once the query has been answered.
        waitFor("the distance query", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs("orderInfo").contains("drivedistance");
            }
        });
        assertEquals(LEG_KM, prefs("orderInfo").getFloat("drivedistance", 0), 0.01);
    }

    /** Signs in and opens an order for a customer, started (driving) or not (waiting), as the waiting screen leaves it. */
    private String order(boolean started) throws Exception {
        signIn();
        // CreateOrder returns the order number, and StartDrive then marks the order as driving on
        // the server.
        String orderNo = call("CreateOrder", "TypeId", 1, "UserId", 0, "DrivingId", DRIVER_ID, "OrderNum", 1,
                "UserMobile", "13912345678", "sLng", LNG, "sLat", LAT, "sAddress", "", "PlatType", 1).getString("OrderNo");
        if (started) {
            call("StartDrive", "DrivingId", DRIVER_ID, "OrderNum", orderNo, "Lng", LNG, "Lat", LAT);
        }
        // The seeded waiting time of 900 s and price of 38 are the values the time and fee checks
        // start from.
        prefs("orderInfo").edit().putString("OrderNo", orderNo).putString("Userphone", "13912345678")
                .putBoolean("isDriverOrder", true).putInt("times", 900).putInt("Driveprice", 38).commit();
        // Points of the trace are timed in whole seconds: start this drive in a second of its own.
        nextSecond();
        return orderNo;
    }

    private static int trackReceivers() {
        int count = 0;
        // Counts only the registered receivers that are TrackReceivers.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            count += wrapper.broadcastReceiver instanceof TrackReceiver ? 1 : 0;
        }
        return count;
    }

    private static Field field(String name) throws NoSuchFieldException {
        // setAccessible lets the tests read a field whatever its declared access.
        Field field = DrivingActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
