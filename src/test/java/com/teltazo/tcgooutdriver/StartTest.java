package com.teltazo.tcgooutdriver;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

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
    public void withASavedUserTheStartSavesSettingsAndOpensMainWithTheOrderState() throws Exception {
        signIn();
        prefs("userInfo").edit().remove("priceTable").putString("DriverMoney", "0").commit();
        call("CreateOrder", "TypeId", 1, "UserId", 0, "DrivingId", DRIVER_ID, "OrderNum", "",
                "UserMobile", "13912345678", "sLng", LNG, "sLat", LAT, "sAddress", "起点", "PlatType ", 1);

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
        assertEquals(DRIVER_ID, prefs("userInfo").getString("userId", ""));
        assertEquals(ACCOUNT, prefs("userInfo").getString("LogUser", ""));
        assertEquals("王师傅", prefs("userInfo").getString("NickName", ""));
        assertEquals(10, prefs("userInfo").getInt("Focustime", 0));
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServerMessageAndAnEmptyFieldSendsNothing() throws Exception {
        final LoginActivity login = launch(LoginActivity.class);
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

    private void type(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.Account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((Button) login.findViewById(R.id.btn_login)).performClick();
    }
}
