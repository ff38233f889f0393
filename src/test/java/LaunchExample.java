import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltazo.tcgooutdriver.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: does the host's part of a start. It starts the server stand-in, points the JVM's
 * HTTP proxy at it, launches WelcomeActivity as the launcher does, runs the main looper until the
 * next screen opens, and prints that screen's class and the texts it shows.
 */
public class LaunchExample {

    public static void main(String[] args) throws Exception {
        // Set before runClasses, so it is already in place when the Robolectric runner reads its
        // configuration.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Port 0 lets the server take any free port; port() reports the one it got, and that value
        // is used for the proxy.
        ApiServer server = new ApiServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Result result = JUnitCore.runClasses(Host.class);
        // The server is stopped whatever the result, before the process exits.
        server.stop();
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The launcher's run, inside Robolectric's Android environment. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void launch() throws Exception {
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            Intent next = null;
            // At most 200 rounds of 100 ms looper time plus 50 ms of real sleep, which is about 10
            // s of wall clock. The sleep lets the app's worker threads answer, and the next idle
            // runs what they posted.
            for (int i = 0; i < 200 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
                next = shadowOf(welcome).getNextStartedActivity();
            }
            if (next == null) {
                System.out.println("No screen opened after " + welcome.getClass().getSimpleName());
                return;
            }
            // The intent names its target by class name. asSubclass throws ClassCastException if
            // that class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            // Runs work the new screen posted during setup, so the texts read below are the ones
            // it shows after that work.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + type.getName());
            List<String> texts = new ArrayList<>();
            collect(screen.getWindow().getDecorView(), texts);
            for (String text : texts) {
                System.out.println("  " + text);
            }
        }

        /**
         * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped
         * together with all its children. A TextView, which includes buttons and edit fields, adds
         * its text, or its hint in brackets when the text is empty, and adds nothing when both are
         * empty.
         */
        private static void collect(View view, List<String> texts) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                CharSequence hint = ((TextView) view).getHint();
                if (text != null && text.length() > 0) {
                    texts.add(text.toString());
                } else if (hint != null && hint.length() > 0) {
                    texts.add("[" + hint + "]");
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), texts);
                }
            }
        }
    }
}
