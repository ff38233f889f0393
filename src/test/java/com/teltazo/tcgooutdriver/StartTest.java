/*
 * Robolectric tests of how the app starts. WelcomeActivity, after its one-second splash, opens
 * LoginActivity when no user is saved and MainActivity otherwise. LoginActivity's button sends the
 * typed account and password. Each test checks the intent the screen started, the "userInfo"
 * preferences or the last toast. The network-failure case uses queued to step LoginActivity's
 * handler codes on the main looper, so the failure comes at a chosen step of the login.
 */
package com.teltazo.tcgooutdriver;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start as the launcher makes it, and the login. */
public class StartTest extends AppTestBase {

    @Test
    public void withNoSavedUserTheLauncherOpensLogin() throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        advance(1000);
        Intent next = waitForStart(welcome);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingTheSplashBeforeTheSecondOpensNothing() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Back is pressed and the screen destroyed within the splash second. Advancing past that
        // second must then start nothing, so the delayed start does not outlive the screen.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        advance(1000);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void withASavedUserTheStartSavesSettingsAndOpensMainWithTheOrderState() throws Exception {
        signIn();
        // Clearing priceTable and zeroing DriverMoney makes the later checks prove the start
        // fetched both anew: a table saved as a JSON array ("[{…") and the balance "406.4".
        prefs("userInfo").edit().remove("priceTable").putString("DriverMoney", "0").commit();
        // An open order for this driver makes the start hand MainActivity CurrentState 7 and that
        // order's number.
        call("CreateOrder", "TypeId", 1, "UserId", 0, "DrivingId", DRIVER_ID, "OrderNum", "",
                "UserMobile", "13912345678", "sLng", LNG, "sLat", LAT, "sAddress", "起点", "PlatType", 1);

        WelcomeActivity welcome = launch(WelcomeActivity.class);
        advance(1000);
        Intent next = waitForStart(welcome);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("CurrentState", 0));
        assertFalse(next.getStringExtra("OrderNum").isEmpty());
        assertTrue(prefs("userInfo").getString("priceTable", "").startsWith("[{"));
        assertEquals("406.4", prefs("userInfo").getString("DriverMoney", ""));
    }

    @Test
    public void loginFillsUserInfoAndOpensMain() throws Exception {
        final LoginActivity login = launch(LoginActivity.class);
        type(login, ACCOUNT, PASSWORD);

        Intent next = waitForStart(login);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The login answer is kept in "userInfo": the driver id, the account as typed, the
        // nickname and a Focustime of 10.
        assertEquals(DRIVER_ID, prefs("userInfo").getString("userId", ""));
        assertEquals(ACCOUNT, prefs("userInfo").getString("LogUser", ""));
        assertEquals("王师傅", prefs("userInfo").getString("NickName", ""));
        assertEquals(10, prefs("userInfo").getInt("Focustime", 0));
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServerMessageAndAnEmptyFieldSendsNothing() throws Exception {
        final LoginActivity login = launch(LoginActivity.class);
        // An empty password must send nothing: three seconds on there is still no toast, not even
        // a refusal.
        type(login, ACCOUNT, "");
        advance(3000);
        assertNull(lastToast());

        type(login, ACCOUNT, "000000");
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).getNextStartedActivity() == null && lastToast() != null;
            }
        });
        assertEquals("密码错误", lastToast());
        assertEquals("", prefs("userInfo").getString("userId", ""));
    }

    @Test
    public void aNetworkFailureWhileAddingTheTraceClosesTheDialogAndSaysSo() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, ACCOUNT, PASSWORD);
        // The login and the driver's state are answered, then the network fails.
        queued(login.handler, 4096, true);
        queued(login.handler, 4097, true);
        // Run is false here: the test only waits for 12289 to be posted and leaves it unhandled,
        // so the failure below is in place before that step runs.
        queued(login.handler, 12289, false);
        unanswered().close();
        waitForToast(context().getString(R.string.httpErrorLog));
        assertLoadingClosed();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Waits, without running the main looper, until the code is posted; then, if asked, runs the
     * looper only until that code is handled, so the answer it asks for is not handled yet.
     */
    private static void queued(Handler handler, int what, boolean run) throws InterruptedException {
        // Polls at most 500 times 20 ms, about 10 s, for the code to be posted. The assert below
        // then fails the test instead of going on without it.
        for (int i = 0; i < 500 && !handler.hasMessages(what); i++) {
            Thread.sleep(20);
        }
        assertTrue(handler.hasMessages(what));
        // Runs main-looper tasks one at a time and stops as soon as no message with this code is
        // left, so whatever that code posts next stays queued.
        while (run && handler.hasMessages(what)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void type(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.Account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((Button) login.findViewById(R.id.btn_login)).performClick();
    }
}
