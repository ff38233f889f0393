/*
 * Robolectric tests of MainActivity's work tab against the test server. State is set up through
 * call (orders, payments, StartWork) and the "userInfo" preferences, then the screen's texts,
 * clickability, started intents and services are checked. Going on and off duty is checked both on
 * the screen and on the server through onDuty. Robolectric does not run MainTimeService on its
 * own, so runClock builds it from the start intent the app asked for. It counts into the static
 * WorkFragment.workTimes, which the screen shows as hh:mm:ss and saves as mainTimes.
 */
package com.teltazo.tcgooutdriver;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.teltazo.tcgooutdriver.CheckState.CheckLocationActivity;
import com.teltazo.tcgooutdriver.CheckState.CheckWorkActivity;
import com.teltazo.tcgooutdriver.Fragment.WorkFragment;
import com.teltazo.tcgooutdriver.servers.MainTimeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work tab: duty, the work clock, today's figures, balance bands, checks and order entries. */
public class WorkTabTest extends AppTestBase {

    @Test
    public void tappingTheStateAreaStartsAndClosesWork() throws Exception {
        signIn();
        fix(LAT, LNG);
        final MainActivity main = launch(MainActivity.class);
        // The first tap starts work: the label changes, isLocWork is saved true and the server
        // reports the driver on duty.
        main.findViewById(R.id.rela_workState).performClick();
        waitForText(main, R.id.tv_workState, "您正在工作");
        assertTrue(prefs("userInfo").getBoolean("isLocWork", false));
        assertTrue(onDuty());
        // Built only after the tap, since runClock reads the service start the tap asked for.
        ServiceController<MainTimeService> clock = runClock();
        // Locating is on: a new position is taken within FocusTime (10 s).
        fix(LAT + 0.01, LNG);
        // After FocusTime the moved fix, 0.01° further north, must be the saved userLat. It is
        // parsed back from the stored string and compared within 1e-9.
        advance(10_000);
        assertEquals(LAT + 0.01, Double.parseDouble(prefs("userInfo").getString("userLat", "")), 1e-9);

        // The second tap closes work: the clock service stops itself, isLocWork turns false and
        // the server shows the driver off duty.
        main.findViewById(R.id.rela_workState).performClick();
        waitForText(main, R.id.tv_workState, "您尚未工作");
        assertTrue(shadowOf(clock.get()).isStoppedBySelf());
        assertFalse(prefs("userInfo").getBoolean("isLocWork", true));
        assertFalse(onDuty());
    }

    @Test
    public void theClockCountsWorkTimeAndANewDayStartsFromZero() throws Exception {
        // On duty on the server before launch. With nowDay set to today's day number and mainTimes
        // to 100 s, the label starts at 00:01:40 (1 min 40 s).
        call("StartWork", "DrivingId", DRIVER_ID, "Lng", LNG, "Lat", LAT);
        signIn();
        prefs("userInfo").edit().putString("nowDay", day(0)).putInt("mainTimes", 100).commit();
        MainActivity main = launch(MainActivity.class);
        assertEquals("00:01:40", text(main, R.id.times));
        // Screen updates move Robolectric's clock a frame on, so the day's figures and the check one
        // second after start are let in first, and no late answer delays a tick past the 3 s.
        waitForText(main, R.id.orderNum, "2");
        advance(1000);
        runClock();
        // Three seconds of the running clock take 100 to 103, which is saved as mainTimes and
        // shown as 00:01:43.
        advance(3000);
        assertEquals(103, WorkFragment.workTimes);
        assertEquals(103, prefs("userInfo").getInt("mainTimes", 0));
        assertEquals("00:01:43", text(main, R.id.times));

        // Yesterday's day number in nowDay makes the new launch a new day, so both the label and
        // mainTimes go back to zero.
        prefs("userInfo").edit().putString("nowDay", day(-1)).commit();
        main = launch(MainActivity.class);
        assertEquals("00:00:00", text(main, R.id.times));
        assertEquals(0, prefs("userInfo").getInt("mainTimes", 0));
    }

    @Test
    public void todaysIncomeAndOrdersAreLoadedOnEveryResume() throws Exception {
        signIn();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitForText(screen.get(), R.id.orderNum, "2");
        assertEquals("146", text(screen.get(), R.id.today_Income));
        // A paid fare of 40 adds one order and 40 to the income, so the next resume must show 3
        // orders and 146 + 40 = 186.
        pay(40);
        screen.pause().resume();
        waitForText(screen.get(), R.id.orderNum, "3");
        assertEquals("186", text(screen.get(), R.id.today_Income));
    }

    @Test
    public void theBalanceBandsLockOrHintTheRecharge() throws Exception {
        pay(1600);
        signIn();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // 86.4: between DownMoney 50 and NoticMoney 100.
        assertEquals(View.VISIBLE, main.findViewById(R.id.toReCharge).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.gotoReCharge).getVisibility());
        assertTrue(main.findViewById(R.id.rela_workState).isClickable());

        // A 200 fare takes the balance from 86.4 to 46.4, which is below DownMoney 50.
        pay(200);
        // The first full restart makes the screen fetch the new balance. The second restart makes
        // the bands be checked on a resume that follows the saved 46.4.
        screen.pause().stop().restart().start().resume();
        waitFor("the new balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs("userInfo").getString("DriverMoney", "").equals("46.4");
            }
        });
        screen.pause().stop().restart().start().resume();
        // Below DownMoney the hint gives way to the recharge button. The work label is hidden, and
        // neither the state area nor the order button takes taps.
        assertEquals(View.GONE, main.findViewById(R.id.toReCharge).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gotoReCharge).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_workState).getVisibility());
        assertFalse(main.findViewById(R.id.rela_workState).isClickable());
        assertFalse(main.findViewById(R.id.btn_Order).isClickable());
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void theChecksShowTheLocationAndPushStateAndOpenTheirScreens() throws Exception {
        signIn();
        fix(LAT, LNG);
        MainActivity main = launch(MainActivity.class);
        advance(1000);
        assertEquals("在天安门附近", text(main, R.id.LocationAddr));
        RadioButton location = (RadioButton) main.findViewById(R.id.checkLocation);
        RadioButton push = (RadioButton) main.findViewById(R.id.checkPush);
        assertTrue(location.isChecked() && location.getText().equals("定位正常"));
        assertTrue(push.isChecked() && push.getText().equals("推送正常"));
        main.findViewById(R.id.rela_checkLocation).performClick();
        // Each check area opens its own check screen and passes isWork true.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckLocationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isWork", false));
        main.findViewById(R.id.rela_checkPush).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckWorkActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isWork", false));

        fix(LAT + 0.01, LNG);
        // Refreshing shows 正在定位 at once. A second later the moved fix is saved and its address is
        // shown again.
        main.findViewById(R.id.refreshAddr).performClick();
        assertEquals("正在定位", text(main, R.id.LocationAddr));
        advance(1000);
        assertEquals(LAT + 0.01, Double.parseDouble(prefs("userInfo").getString("userLat", "")), 1e-9);
        assertEquals("在天安门附近", text(main, R.id.LocationAddr));
    }

    @Test
    public void theDropDownOpensTheOrderListsAndTheOrderButtonOnlyWithoutAnOpenOrder() throws Exception {
        signIn();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // The dropdown's two entries both open CompleteOrderActivity. Complete passes OrderType 1
        // and reply passes 0 (1 − i), and each pick closes the popup.
        int[] entries = {R.id.complete, R.id.reply};
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.xiala).performClick();
            // The dropdown is a PopupWindow, so its entries are found through the newest popup the
            // application shadow recorded.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(entries[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(CompleteOrderActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1 - i, next.getIntExtra("OrderType", -1));
            assertFalse(popup.isShowing());
        }
        // With no open order the order button opens NewOrderActivity.
        main.findViewById(R.id.btn_Order).performClick();
        assertEquals(NewOrderActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        call("CreateOrder", "TypeId", 1, "DrivingId", DRIVER_ID, "UserMobile", "13912345678", "sLng", LNG, "sLat", LAT);
        screen.pause().stop().restart().start().resume();
        final MainActivity shown = main;
        // The restart reloads the order state. Once it reads 7 for the created order, the button
        // must open nothing and explain why in a toast.
        waitFor("the open order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.currentState == 7;
            }
        });
        main.findViewById(R.id.btn_Order).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("检测到您有未完成订单，暂不能开单", lastToast());
    }

    @Test
    public void aRefusedOrFailedStartShowsWhyStopsTheClockAndChangesNothing() throws Exception {
        signIn();
        // Driver 9 is unknown to the server, so each of its calls is refused with a toast.
        prefs("userInfo").edit().putString("userId", "9").commit();
        final MainActivity main = launch(MainActivity.class);
        // The start's own calls are refused too: GetFocusTime, GetDayMoney and the me page's GetMonthMoney.
        waitFor("the start's refusals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == 3;
            }
        });
        main.findViewById(R.id.rela_workState).performClick();
        // runClock finds a service start here, so the app started the clock before the server
        // answered. The refusal must then stop it again.
        ServiceController<MainTimeService> clock = runClock();
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == 4;
            }
        });
        assertEquals("司机9不存在", lastToast());
        assertEquals("您尚未工作", text(main, R.id.tv_workState));
        assertFalse(prefs("userInfo").getBoolean("isLocWork", false));
        assertTrue(shadowOf(clock.get()).isStoppedBySelf());

        // With the server stopped, the start fails in the network instead. The test expects the
        // httpErrorLog toast, a closed loading dialog, a stopped clock and the label unchanged.
        server.stop();
        main.findViewById(R.id.rela_workState).performClick();
        clock = runClock();
        waitFor("the failure", () -> ShadowToast.shownToastCount() == 5);
        assertEquals(context().getString(R.string.httpErrorLog), lastToast());
        assertLoadingClosed();
        assertTrue(shadowOf(clock.get()).isStoppedBySelf());
        assertEquals("您尚未工作", text(main, R.id.tv_workState));
    }

    @Test
    public void theClockStopsWithItsService() {
        // The service runs here with no screen. Two seconds give workTimes 2, one per second, and
        // after destroy three more seconds add nothing.
        ServiceController<MainTimeService> clock = Robolectric.buildService(MainTimeService.class).create().startCommand(0, 1);
        advance(2000);
        assertEquals(2, WorkFragment.workTimes);
        clock.destroy();
        advance(3000);
        assertEquals(2, WorkFragment.workTimes);
    }

    /** Builds and starts the clock service the app asked for, as the system would. */
    private ServiceController<MainTimeService> runClock() {
        // Takes the newest service start the application recorded, and the assert fails if the app
        // asked for none or for another service. startCommand(0, 1) passes no flags and start id
        // 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainTimeService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(MainTimeService.class, intent).create().startCommand(0, 1);
    }

    /** Completes a cash-paid order of the given fare for driver 1. */
    private void pay(double money) throws Exception {
        // Each later step uses the order number CreateOrder returned, in this order: create, start
        // driving, submit the fare, pay.
        String no = call("CreateOrder", "TypeId", 1, "DrivingId", DRIVER_ID, "UserMobile", "13912345678",
                "sLng", LNG, "sLat", LAT).getString("OrderNo");
        call("StartDrive", "DrivingId", DRIVER_ID, "OrderNum", no);
        call("SubmitOrder", "DrivingId", DRIVER_ID, "OrderNum", no, "PayMoney", money);
        call("PayOrder", "DrivingId", DRIVER_ID, "OrderNum", no, "PayPlat", 2);
    }

    private boolean onDuty() throws Exception {
        // Reads DriverState from the GetFocusTime answer's DrivingMenu, which is the server's
        // record of duty rather than the screen's.
        return call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getBoolean("DriverState");
    }

    private String day(int offset) {
        // Gives the two-digit day of the month, offset days from now at 86 400 000 ms each. The L
        // keeps the product a long, and only the day is formatted, so -1 on the 1st gives the
        // previous month's last day.
        return new SimpleDateFormat("dd").format(new Date(System.currentTimeMillis() + offset * 86_400_000L));
    }

    /** Geocoder with an address for every position, as a device with a geocoding service has. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Replaces Geocoder.getFromLocation for tests that name this shadow. For any position and
         * any maxResults it returns one Chinese-locale address with one line and the feature 天安门.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "北京市东城区东长安街");
            address.setFeatureName("天安门");
            return Collections.singletonList(address);
        }
    }
}
