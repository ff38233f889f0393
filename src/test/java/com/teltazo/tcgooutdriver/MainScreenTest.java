package com.teltazo.tcgooutdriver;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs, the check made on every start, and Back. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void tabsShowTheirPagesAndTheWorkPageOpensFirst() throws Exception {
        signIn();
        MainActivity main = launch(MainActivity.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.ViewLayout);
        // Tab ids in the order of the pager's pages, 0 to 4.
        int[] tabs = {R.id.message, R.id.map, R.id.work, R.id.me, R.id.more};
        // The pager opens on page 2, the work page.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.tv_workState).isShown());
        // Walks the tabs from last to first. Clicking a tab moves the pager to its page, and
        // moving the pager by hand checks the matching tab. For i = 4, for example, clicking more
        // shows page 4, and setting page 0 then checks message.
        for (int i = 4; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            pager.setCurrentItem(4 - i);
            assertTrue(((RadioButton) main.findViewById(tabs[4 - i])).isChecked());
        }
    }

    @Test
    public void aStartWithAnOpenOrderSavesTheBalanceAndResumesTheOrder() throws Exception {
        signIn();
        // Set to "0" so the value read later can only have been written by the start-up check.
        prefs("userInfo").edit().putString("DriverMoney", "0").commit();
        String no = call("CreateOrder", "TypeId", 1, "DrivingId", DRIVER_ID, "UserMobile", "13912345678",
                "sLng", LNG, "sLat", LAT).getString("OrderNo");
        call("StartDrive", "DrivingId", DRIVER_ID, "OrderNum", no);

        MainActivity main = launch(MainActivity.class);
        waitFor("the resume dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("406.4", prefs("userInfo").getString("DriverMoney", ""));
        assertEquals("您有未完成订单，是否继续？", ((TextView) dialog.findViewById(R.id.tv_content)).getText());
        dialog.findViewById(R.id.exit).performClick();
        Intent next = waitForStart(main);

        assertEquals(DrivingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("OrderGoOn", false));
        SharedPreferences order = prefs("orderInfo");
        assertEquals(no, order.getString("OrderNo", ""));
        assertTrue(order.getBoolean("isDriverOrder", false));
        assertEquals("13912345678", order.getString("Userphone", ""));
        // The start time is set to about now, within 60 s.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - order.getInt("DrivingStartTime", 0)) < 60);
        int hour = Integer.parseInt(call("GetOrderDetail2", "DrivingId", DRIVER_ID, "OrderNum", no)
                .getString("DeliveryTime").substring(11, 13));
        assertEquals(hour < 6 || hour >= 22 ? 58 : 38, order.getInt("Driveprice", 0));
        // getNextStartedService removes the intent from the shadow's queue, as with started
        // activities.
        assertEquals("com.teltazo.tcgooutdriver.servers.MainTimeService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backOnDutyClosesWorkAndOffDutyTwoPressesEndTheApp() throws Exception {
        // StartWork comes before signIn, so signIn stores isLocWork as true from DriverState.
        call("StartWork", "DrivingId", DRIVER_ID, "Lng", LNG, "Lat", LAT);
        signIn();
        final MainActivity main = launch(MainActivity.class);
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, so restoring the old manager and normal work still
        // pass. Only exit is blocked, with its status in the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            back(main);
            ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
            try {
                // A condition that never holds keeps idling the looper so the work after the
                // confirm runs. The exit's SecurityException comes out of idle, and if no exit
                // comes, the 10 s limit fails the test.
                waitFor("the exit", new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return false;
                    }
                });
                fail("no exit");
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            }
            assertFalse(call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu").getBoolean("DriverState"));
            assertFalse(prefs("userInfo").getBoolean("isLocWork", true));
            assertTrue(main.isFinishing());

            // Off duty, the first Back only shows a toast and the second press exits.
            back(main);
            assertEquals("再按一次退出程序", lastToast());
            try {
                back(main);
                fail("no exit");
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            }
        } finally {
            System.setSecurityManager(old);
        }
    }

    private void back(MainActivity main) {
        // Only the key-down event is sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
