package com.teltazo.tcgooutdriver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.Fragment.WorkFragment;
import com.teltazo.tcgooutdriver.dialog.LoadingDialog;
import com.teltazo.tcgooutdriver.net.ApiClient;
import com.teltazo.tcgooutdriver.net.ApiResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a fresh server stand-in, reached through the JVM's
 * standard HTTP proxy settings as the app's requests leave it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Seeded driver 1, who has a customer order (ORDER_SENT) waiting to be taken. */
    protected static final String ACCOUNT = "13800000001", PASSWORD = "123456", DRIVER_ID = "1";
    protected static final String ORDER_SENT = "100007";
    /**
     * Start position for orders and fixes; other positions in the tests are offsets from it.
     */
    protected static final double LAT = 39.9087, LNG = 116.3975;

    /**
     * A new instance for every test, created in startServer.
     */
    protected ApiServer server;
    /**
     * Threads alive when the test began. A newer thread with the JVM's default "Thread-" name
     * counts as one of the app's request threads.
     */
    private Set<Thread> threadsBefore;

    @Before
    public void startServer() throws Exception {
        // Statics outlive a test within one JVM, so values left by an earlier test would otherwise
        // carry into this one.
        MainActivity.instance = null;
        WorkFragment.workTimes = 0;
        server = new ApiServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Taken after the server has started, so any threads it started are already in the set and
        // are never waited on as request threads.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    @After
    public void stopServer() throws Exception {
        // The app's request threads still running get to answer here, not in the next test. An
        // answer handled here may start another request, which is waited for and handled too.
        joinRequestThreads(threadsBefore, 2000);
        // Runs on the main thread the answers that the finished request threads posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Up to five more rounds. The loop ends as soon as a pass finds no new request thread.
        for (int round = 0; round < 5 && joinRequestThreads(threadsBefore, 2000); round++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stopped last, so answers handled above could still reach it.
        server.stop();
    }

    /**
     * Waits, at most the given time in all, for the app's request threads started since before to
     * end; tells whether any was still running.
     */
    protected static boolean joinRequestThreads(Set<Thread> before, long millis) throws InterruptedException {
        // All threads share one deadline, and each join gets only the time left. The floor of 1 ms
        // is needed because join(0) would wait forever.
        long end = System.currentTimeMillis() + millis;
        boolean running = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads with the JVM's default name prefix count. Named threads, such as the
            // main looper's or an executor's "pool-" threads, are left alone.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                running = true;
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        // True even when every such thread ended within the wait, so the caller idles the looper
        // once more and then checks again.
        return running;
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Calls the server as the app does, for set-up and for checking what a job left there. */
    protected JSONObject call(String method, Object... keysAndValues) throws Exception {
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a
        // repeated key keeps its last value.
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        ApiResponse response = ApiClient.request(method, params);
        // Any code other than 1 fails the test with the server's message.
        if (response.getCode() != 1) {
            fail(method + " refused: " + response.getMessage());
        }
        Object data = response.getData();
        // Data that is not an object, such as an array or a plain value, is wrapped under "Data"
        // so callers always get a JSONObject.
        return data instanceof JSONObject ? (JSONObject) data : new JSONObject().put("Data", data);
    }

    /** Leaves "userInfo" as a login of driver 1 writes it. */
    protected void signIn() throws Exception {
        JSONObject user = call("Login", "Account", ACCOUNT, "Password", PASSWORD, "TokenID", "t", "Plat", 1);
        JSONObject menu = call("GetFocusTime", "DrivingId", DRIVER_ID);
        JSONObject state = menu.getJSONObject("DrivingMenu");
        // optString gives "" and optInt 0 for a missing field. priceTable holds the list's JSON
        // text, or "null" when DrivingList is absent. commit writes synchronously, so a screen
        // launched next reads these values.
        prefs("userInfo").edit()
                .putString("LogUser", user.optString("LoginUser"))
                .putString("userId", user.optString("ID"))
                .putInt("UpTime", state.optInt("UpTime"))
                .putInt("Focustime", state.optInt("FocusTime"))
                .putString("priceTable", menu.optJSONArray("DrivingList") + "")
                .putString("DownMoney", state.optString("DownMoney"))
                .putString("DriverMoney", state.optString("DriverMoney"))
                .putString("NoticMoney", state.optString("NoticMoney"))
                .putString("RealName", user.optString("RealNmae"))
                .putString("headImg", user.optString("Img1"))
                .putString("NickName", user.optString("NickName"))
                .putBoolean("isLocWork", state.optBoolean("DriverState"))
                .commit();
    }

    /**
     * Points the app's requests at a socket that takes them and never answers, as a slow network
     * does. Closing it fails them, and later requests find no one there, as with no network.
     */
    protected ServerSocket unanswered() throws IOException {
        // Backlog 50 on the loopback address. The system completes connections into the backlog
        // without accept being called, so requests connect and then wait for a reply that never
        // comes.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        return socket;
    }

    /** Requests reach the server stand-in again. */
    protected void online() {
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** The latest dialog shown must be the loading dialog, and closed. */
    protected static void assertLoadingClosed() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was shown, and the instanceof check then
        // fails.
        assertTrue(latest instanceof LoadingDialog);
        assertFalse(latest.isShowing());
    }

    /** Runs the main looper, letting worker threads answer, until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Default limit of 10 seconds.
        waitFor(what, 10, condition);
    }

    /** waitFor with a limit in seconds of wall-clock time. */
    protected void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        // nanoTime is not affected by changes to the wall clock. The long literal keeps seconds
        // times 10^9 from overflowing int.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            // Idle first, so answers posted by worker threads are handled before the condition is
            // checked. The 20 ms sleep then gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only after the last check within the limit also returned false.
        fail("timed out waiting for " + what);
    }

    /** Trace points are timed in whole seconds: waits for the next second to begin. */
    protected static void nextSecond() throws InterruptedException {
        // Example: at 12.340 s this sleeps in 10 ms steps until the clock reads 13.000 s or later.
        // It therefore returns at most about 10 ms into a new second.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
    }

    /**
     * Lets the given time pass on the main looper's clock. Robolectric moves that clock a frame
     * (15 ms) on for each screen update, so an answer from a worker thread can make a repeating
     * tick run a little late; a few frames more let such a tick in.
     */
    protected void advance(long millis) {
        // Example: advance(10_000) idles the looper clock by 10 060 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 60));
    }

    /** Supplies a position the way Android's providers deliver it. */
    protected void fix(double lat, double lng) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same position, so a listener on either one receives it. The fix
        // time is set to the current time.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
        // Runs the location callbacks that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        // An explicit intent that points at the activity's own class.
        return launch(type, new Intent(context(), type));
    }

    /** Waits for the activity to start another screen and returns that intent. */
    protected Intent waitForStart(final Activity from) throws Exception {
        // A one-slot array lets the anonymous Callable hand back the intent, since captured locals
        // must be effectively final.
        final Intent[] started = new Intent[1];
        waitFor("a screen started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent from the shadow's queue, so each call
                // returns the next one and later calls won't see it again.
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull(started[0]);
        return started[0];
    }

    protected String lastToast() {
        // Null when no toast has been shown. waitForToast compares with text.equals, so a null
        // never matches.
        return ShadowToast.getTextOfLatestToast();
    }

    protected void waitForToast(final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(lastToast());
            }
        });
    }

    protected static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not on the screen.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void waitForText(final Activity activity, final int id, final String expected) throws Exception {
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    protected void waitForRows(final ListView list, final int rows) throws Exception {
        waitFor(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A list with no adapter yet counts as not ready.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
    }

    /** Clicks the view and starts the screen it asks for, which must be of the given type. */
    protected Activity open(Activity from, int id, Class<? extends Activity> type) {
        // performClick runs the click listener synchronously, and the shadow records any
        // startActivity call it makes.
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A NullPointerException here means the click started no screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** The latest dialog must ask the question; its confirm button is clicked. */
    protected static void confirm(String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // R.id.exit is the dialog's confirm button.
        dialog.findViewById(R.id.exit).performClick();
    }
}
