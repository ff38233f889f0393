/*
 * Exercises the "me" tab of the main screen. It covers the profile fields read from saved user
 * info, the month figures fetched from the server and the pages its rows open. It also covers the
 * logout in its on-duty, off-duty, refused and offline forms. openTab builds MainActivity through
 * a Robolectric controller kept in a field, so a test can pause and resume it. Each logout test
 * signs in, opens the tab, taps quit and confirms. It then reads the outcome from the started
 * intent, the userInfo preferences and the last toast.
 */
package com.teltazo.tcgooutdriver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Me.DriveScoreActivity;
import com.teltazo.tcgooutdriver.Me.EvaluateActivity;
import com.teltazo.tcgooutdriver.Me.HonorActivity;
import com.teltazo.tcgooutdriver.Me.RuleActivity;
import com.teltazo.tcgooutdriver.Me.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "me" tab of the main screen: profile, month figures, its pages and the logout. */
public class MeTabTest extends AppTestBase {
    /**
     * Kept between openTab and the test body so a test can drive the lifecycle, such as the pause
     * and resume that must reload the month figures.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Test
    public void theTabShowsTheSavedProfileAndReloadsTheMonthFiguresOnResume() throws Exception {
        signIn();
        openTab();
        assertEquals("王师傅", text(main, R.id.UserName));
        assertEquals(ACCOUNT, text(main, R.id.UserNum));
        ImageView logo = (ImageView) main.findViewById(R.id.UserLogo);
        assertEquals(R.mipmap.touxiang, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Expected texts are built from the server's own GetMonthMoney answer, so no amount is
        // fixed in the test.
        JSONObject month = call("GetMonthMoney", "DrivingId", DRIVER_ID);
        waitForText(main, R.id.totalTime, "总代驾：" + month.getInt("AccountDriverValue") + "次");
        assertEquals(String.valueOf(month.getInt("OrderCount")), text(main, R.id.monthtime));
        assertEquals("总收入：" + month.get("AccountMoney") + "元", text(main, R.id.monthTotal));
        assertEquals(month.get("MonthGetMoney") + "", text(main, R.id.monthMoney));

        ((TextView) main.findViewById(R.id.totalTime)).setText("");
        controller.pause().resume();
        waitForText(main, R.id.totalTime, "总代驾：" + month.getInt("AccountDriverValue") + "次");
    }

    @Test
    public void offDutyLogoutSignsOutClearsUserInfoAndReturnsToLoginClosingMain() throws Exception {
        signIn();
        openTab();
        click(R.id.quitlogin);
        // Off duty, the confirm shows the plain quit question. The on-duty test expects a
        // different question.
        confirm("确认退出");

        // A successful logout starts the login screen with quit set to true and empties userId in
        // userInfo. Main is expected to be finishing once the login screen is launched.
        Intent next = waitForStart(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("quit", false));
        assertEquals("", prefs("userInfo").getString("userId", ""));
        launch(LoginActivity.class, next);
        assertTrue(main.isFinishing());
    }

    @Test
    public void onDutyLogoutClosesWorkFirstAndStopsTheRunningTimer() throws Exception {
        // Calling StartWork before sign-in puts the driver on duty at the server, and that sends
        // the logout down the close-work path.
        call("StartWork", "DrivingId", DRIVER_ID, "Lng", LNG, "Lat", LAT);
        signIn();
        openTab();
        // Robolectric's activity manager is told that MainTimeService is running, so the logout
        // finds the timer and has something to stop.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context(), "com.teltazo.tcgooutdriver.servers.MainTimeService");
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        services.add(info);
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);

        click(R.id.quitlogin);
        confirm("检测到您未下线，是否下线并退出账号");

        assertEquals(LoginActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        // DriverState is read back from the server to show that work was closed before the login
        // screen started.
        JSONObject state = call("GetFocusTime", "DrivingId", DRIVER_ID).getJSONObject("DrivingMenu");
        assertFalse(state.getBoolean("DriverState"));
        assertEquals("com.teltazo.tcgooutdriver.servers.MainTimeService",
                shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Keeps the last broadcast that has the clock action, since several may have been sent.
        // Its method extra must be stop.
        Intent stop = null;
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            stop = "clock_service_actoin".equals(sent.getAction()) ? sent : stop;
        }
        assertEquals("stop", stop.getStringExtra("method"));
    }

    @Test
    public void aRefusedLogoutKeepsTheUserSignedInAndShowsTheReason() throws Exception {
        signIn();
        // An id the server refuses replaces the signed-in one, so the logout gets the server's
        // refusal instead of succeeding.
        prefs("userInfo").edit().putString("userId", "99").commit();
        openTab();
        click(R.id.quitlogin);
        confirm("确认退出");
        // The latest dialog after confirming is the loading dialog, and its closing marks that the
        // answer arrived.
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        assertEquals("司机99不存在", lastToast());
        // A refused logout must leave the stored id as it was and start no screen.
        assertEquals("99", prefs("userInfo").getString("userId", ""));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aLogoutWithNoNetworkClosesTheDialogAndSaysSoOnDutyOrNot() throws Exception {
        signIn();
        openTab();
        // The month request is allowed to finish before the server stops, so the failures below
        // come from the logout requests.
        waitFor("the month figures", () -> text(main, R.id.totalTime).startsWith("总代驾"));
        server.stop();
        // The first pass takes the off-duty question. Setting isLocWork afterwards makes the
        // second pass take the on-duty question. Both passes must close the loading dialog and
        // show the HTTP error text.
        for (String question : new String[]{"确认退出", "检测到您未下线，是否下线并退出账号"}) {
            click(R.id.quitlogin);
            confirm(question);
            final Dialog loading = ShadowDialog.getLatestDialog();
            waitFor("the failure", () -> !loading.isShowing());
            assertEquals(context().getString(R.string.httpErrorLog), lastToast());
            prefs("userInfo").edit().putBoolean("isLocWork", true).commit();
        }
        // After both failed logouts the driver is still signed in.
        assertEquals(DRIVER_ID, prefs("userInfo").getString("userId", ""));
    }

    @Test
    public void theProfileAndSubPagesOpen() throws Exception {
        signIn();
        // Profile values are saved before the tab opens because the profile screen reads them from
        // userInfo. The registration time should come back as the date only, "2012.05.20" from
        // "2012.05.20 00:00:00".
        prefs("userInfo").edit().putString("RealName", "王建国").putInt("DrivingAge", 8)
                .putInt("AccountDriverValue", 6).putString("RegistrTime", "2012.05.20 00:00:00")
                .putString("DrivingLicense", "110101198001011234").commit();
        openTab();

        UserInfo info = (UserInfo) open(main, R.id.UserLayout, UserInfo.class);
        assertEquals("王建国", text(info, R.id.userName));
        assertEquals(ACCOUNT, text(info, R.id.userNum));
        assertEquals("8", text(info, R.id.driveAge));
        assertEquals("6", text(info, R.id.driveNum));
        assertEquals("2012.05.20", text(info, R.id.startTime));
        assertEquals("110101198001011234", text(info, R.id.driveCardNum));

        open(main, R.id.honor, HonorActivity.class);
        assertNotNull(((ListView) open(main, R.id.driveScore, DriveScoreActivity.class).findViewById(R.id.listview)).getAdapter());
        EvaluateActivity evaluate = (EvaluateActivity) open(main, R.id.pingjia, EvaluateActivity.class);
        ListView list = (ListView) evaluate.findViewById(R.id.listview);
        // The evaluation list has eight rows. The last one, at index 7, is built straight from the
        // adapter and must show its text with four stars.
        assertEquals(8, list.getAdapter().getCount());
        View row = list.getAdapter().getView(7, null, list);
        assertEquals("非常满意", ((TextView) row.findViewById(R.id.explain)).getText().toString());
        assertEquals(4, ((RatingBar) row.findViewById(R.id.item_evaluate)).getRating(), 0);

        RuleActivity rules = (RuleActivity) open(main, R.id.xieyi, RuleActivity.class);
        // The two rule rows live on RuleActivity, while the about row is on the tab itself, so
        // page starts from different activities.
        assertEquals("http://app.example/apipage/driverule.html", page(rules, R.id.userRule));
        assertEquals("http://app.example/apipage/techrule.html", page(rules, R.id.technologyRule));
        assertEquals("http://app.example/apipage/aboutme.html", page(main, R.id.about));
    }

    /** Clicks the view, starts the web page screen it asks for and gives the address it loads. */
    private String page(Activity from, int id) {
        Activity web = open(from, id, WebViewActivity.class);
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private void openTab() {
        // setup runs create, start and resume. The looper is idled after the tab click so the
        // tab's posted work has run before views are read.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup();
        main = controller.get();
        main.findViewById(R.id.me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }
}
