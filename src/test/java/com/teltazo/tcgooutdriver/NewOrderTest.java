/*
 * Covers the order a driver opens himself. NewOrderActivity checks the customer's phone and opens
 * the order. WaittingActivity counts down the free wait, bills overtime, and then either starts
 * the drive or cancels. Outcomes are read from three places: the next started activity or service,
 * the orderInfo and userInfo preferences, and the server's state through GetFocusTime and
 * GetRoundDriver. waitForCustomer sets up the waiting screen as the new order screen leaves it, so
 * the waiting tests skip the first screen.
 */
package com.teltazo.tcgooutdriver;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.dialog.LoadingDialog;
import com.teltazo.tcgooutdriver.servers.MainTimeService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A driver opens an order for a customer and waits for him. */
public class NewOrderTest extends AppTestBase {
    /**
     * Eleven digits; the short-phone case uses only the first ten.
     */
    private static final String PHONE = "13912345678";

    @Test
    public void offDutyNewOrderStartsTimingAndLocatingAndOpensWaiting() throws Exception {
        signIn();
        fix(LAT, LNG);
        NewOrderActivity screen = launch(NewOrderActivity.class);
        ((EditText) screen.findViewById(R.id.et_phone)).setText(PHONE);
        // A second tap within the half second asks for no second order.
        screen.findViewById(R.id.StartOrder).performClick();
        screen.findViewById(R.id.StartOrder).performClick();
        // The double tap must show exactly one LoadingDialog among all shown dialogs, which shows
        // that one request went out.
        advance(500);

        Intent next = waitForStart(screen);
        int asked = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            asked += dialog instanceof LoadingDialog ? 1 : 0;
        }
        assertEquals(1, asked);
        assertEquals(WaittingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("driverSelf", false));
        // Opening the order also starts MainTimeService.
        assertEquals(MainTimeService.class.getName(),
                shadowOf(screen.getApplication()).getNextStartedService().getComponent().getClassName());
        // The saved order number must equal the one the server now lists for the driver. The start
        // latitude is saved as text taken from the fix.
        String orderNo = prefs("orderInfo").getString("OrderNo", "");
        assertEquals(PHONE, prefs("orderInfo").getString("Userphone", ""));
        assertTrue(prefs("orderInfo").getBoolean("isDriverOrder", false));
        assertEquals(String.valueOf(LAT), prefs("orderInfo").getString("StartLat", ""));
        assertEquals(orderNo, call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getString("OrderNum"));
        assertEquals(7, call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getInt("CurrentState"));
    }

    @Test
    public void anEmptyOrShortPhoneShowsItsToastAndSendsNothing() throws Exception {
        signIn();
        fix(LAT, LNG);
        NewOrderActivity screen = launch(NewOrderActivity.class);
        screen.findViewById(R.id.StartOrder).performClick();
        // An empty field and a ten-digit number each give their own toast. Three seconds later no
        // screen has started, the server state is still 0 and no order number was saved.
        assertEquals("请输入客户手机号", lastToast());
        ((EditText) screen.findViewById(R.id.et_phone)).setText("1391234567");
        screen.findViewById(R.id.StartOrder).performClick();
        assertEquals("请输入正确的手机号", lastToast());
        advance(3000);

        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getInt("CurrentState"));
        assertEquals("", prefs("orderInfo").getString("OrderNo", ""));
    }

    @Test
    public void waitingCountsDownThenBillsOvertimeAndStartsTheDrive() throws Exception {
        final WaittingActivity screen = waitForCustomer();
        // StartWork puts the driver at another spot, so finding him at LAT later shows that the
        // drive start reported the fixed position.
        call("StartWork", "DrivingId", DRIVER_ID, "Lng", 121.47, "Lat", 31.23);
        TextView countDown = screen.findViewById(R.id.waitCountDown);
        advance(3000);
        // The free wait is 900 seconds: after 3 s the display reads 00:14:57 and 897 is saved as
        // the time left.
        assertEquals("00:14:57", countDown.getText().toString());
        assertEquals(897, prefs("orderInfo").getInt("waiting_waitmiss", 0));

        advance(899_000);
        // Once the free wait ends, the charge steps by 10 for each begun block. It is 10 just
        // after the wait ends and 20 once 900 s more pass, with 901 s of overtime saved.
        assertEquals("00:00:00", countDown.getText().toString());
        assertEquals("00:00:01", text(screen, R.id.outTime));
        assertEquals("10", text(screen, R.id.tv_total));
        advance(900_000);
        assertEquals("20", text(screen, R.id.tv_total));
        assertEquals(901, prefs("orderInfo").getInt("waiting_outTime", 0));

        // The hour is read before the tap. The expected drive price is 58 in the night band,
        // before 6 or from 22, and 38 otherwise.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        screen.findViewById(R.id.btn_driver).performClick();
        Intent next = waitForStart(screen);

        assertEquals(DrivingActivity.class.getName(), next.getComponent().getClassName());
        // Starting the drive saves times, drops the waiting keys, texts the customer that the
        // drive began and moves the server state on.
        assertEquals(1801, prefs("orderInfo").getInt("times", 0));
        assertEquals(hour < 6 || hour >= 22 ? 58 : 38, prefs("orderInfo").getInt("Driveprice", 0));
        assertFalse(prefs("orderInfo").contains("waiting_waitmiss"));
        SmsManager sms = SmsManager.getDefault();
        assertEquals(PHONE, shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(sms).getLastSentTextMessageParams().getText().contains("开始代驾"));
        assertEquals(8, call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getInt("CurrentState"));
        JSONObject near = call("GetRoundDriver", "lng", LNG, "lat", LAT).getJSONArray("Data").getJSONObject(0);
        assertEquals(1, near.getInt("ID"));
        assertEquals(LAT, near.getDouble("Latitude"), 1e-9);
    }

    @Test
    public void withNoPriceForTheTimeTheDriveDoesNotStartAndSaysSo() throws Exception {
        waitForCustomer();
        // An empty price table is saved and a new waiting screen is launched, and that screen is
        // the one tapped, so no price matches the hour.
        prefs("userInfo").edit().putString("priceTable", "[]").commit();
        WaittingActivity screen = launch(WaittingActivity.class);
        screen.findViewById(R.id.btn_driver).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        try {
            // Runs at most 100 tasks, so a start that keeps reposting fails the idle check instead
            // of hanging the test.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            assertTrue(looper.isIdle());
        } finally {
            // A start that keeps asking again must not hold up the rest of the run.
            screen.handler.removeMessages(16385);
        }
        assertEquals("未找到当前时段的价格", lastToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void cancellingAfterTheConfirmClearsTheOrder() throws Exception {
        final WaittingActivity screen = waitForCustomer();
        call("StartWork", "DrivingId", DRIVER_ID, "Lng", 121.47, "Lat", 31.23);
        // The cancel must be confirmed in the dialog, and the screen finishing marks that it
        // completed.
        screen.findViewById(R.id.OrderCancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        waitFor("the cancel", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        // Every orderInfo key is cleared and the server state is back to 0.
        assertTrue(prefs("orderInfo").getAll().isEmpty());
        assertEquals(0, call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getInt("CurrentState"));
        // The cancel tells the server where the driver is.
        JSONObject near = call("GetRoundDriver", "lng", LNG, "lat", LAT).getJSONArray("Data").getJSONObject(0);
        assertEquals(1, near.getInt("ID"));
        assertEquals(LAT, near.getDouble("Latitude"), 1e-9);
    }

    /** An order opened for the customer, as the new order screen leaves it, on the waiting screen. */
    private WaittingActivity waitForCustomer() throws Exception {
        signIn();
        // Creates the order at the server first, then saves its number, the phone and the
        // driver-order flag for the waiting screen to read.
        String orderNo = call("CreateOrder", "TypeId", 1, "UserId", 0, "DrivingId", DRIVER_ID, "OrderNum", 1,
                "UserMobile", PHONE, "sLng", LNG, "sLat", LAT, "sAddress", "", "PlatType", 1).getString("OrderNo");
        prefs("orderInfo").edit().putString("OrderNo", orderNo).putString("Userphone", PHONE)
                .putBoolean("isDriverOrder", true).commit();
        fix(LAT, LNG);
        // driverSelf set to true marks the order as opened by the driver, as the new order screen
        // sends it.
        Intent intent = new Intent(context(), WaittingActivity.class).putExtra("driverSelf", true);
        return launch(WaittingActivity.class, intent);
    }
}
