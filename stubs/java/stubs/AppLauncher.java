// Start command: runs the app under Robolectric against the stand-in server and prints what is shown.
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs Run through JUnit and exits 1 on failure; Run starts TrackingServer on the server_path
 * port, opens Loading, follows started activities for eight seconds, then prints the last activity
 * and its visible texts.
 */
public class AppLauncher {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Run.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            String base = RuntimeEnvironment.getApplication().getString(com.yw.cay.R.string.server_path);
            TrackingServer server = new TrackingServer(Uri.parse(base).getPort());
            server.start();
            Activity shown = Robolectric.buildActivity(com.yw.cay.Loading.class).setup().get();
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    shown = Robolectric.buildActivity(c, next).setup().get();
                }
                Thread.sleep(20);
            }
            System.out.println("Shown: " + shown.getClass().getName());
            print(shown.getWindow().getDecorView());
            server.stop();
        }

        private static void print(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
