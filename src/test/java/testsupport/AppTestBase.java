/*
 * Base for every test here: it runs under Robolectric, sets up the TrackingServer and permissions,
 * and gives the helpers that drive screens. Before each test it clears the static AppPrefs
 * instance and the NetBroadcastReceiver listeners, restarts the server on the port first chosen,
 * and stores the server URL. waitUntil is what keeps tests in step with replies from other
 * threads: each round advances the main looper 50 ms and sleeps 20 ms of real time, failing after
 * 10 s of wall clock. awaitStarted and submitLogin build on it to follow a login through to the
 * next screen.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.yw.cay.Login;
import com.yw.cay.R;
import com.yw.cay.broadcastreceiver.NetBroadcastReceiver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.support.AppPrefs;
import stubs.TrackingServer;

/** Starts the stand-in server for each test and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Credentials the tests log in with; the server's replies for them are what the tests expect.
	 */
	public static final String IMEI = "358899051234567", PLATE = "B12345", USER = "demo";

	/**
	 * Static so the first server's port carries over to later test instances.
	 */
	protected static TrackingServer server;

	@Before
	public void startServer() throws Exception {
		// AppPrefs and the listener list are static: they would outlive the test's application.
		Field instance = AppPrefs.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		NetBroadcastReceiver.listeners.clear();
		// The first run passes 0, and later runs reuse the first server's port.
		int port = server == null ? 0 : server.getPort();
		if (server != null) {
			// The old server is stopped before a new one is made on the same port.
			server.stop();
		}
		server = new TrackingServer(port);
		server.start();
		// ServerConfig reads this once per class loader, so the port stays the same for all tests.
		AppPrefs.getInstance().setString("ServerPath", "http://127.0.0.1:" + server.getPort());
	}

	@Before
	public void grant() {
		// Else MainDevice's permission request is the next started activity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS);
	}

	/**
	 * Runs the main looper, its clock 50 ms a step, until the condition holds (replies come from
	 * other threads).
	 */
	public static void waitUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling comes first, so a condition already met still gets pending handlers run once.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			// The 10 s limit is wall clock, not looper time.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				// The real-time sleep gives the server and worker threads time to reply.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs the activity through create, start, resume and visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Waits for the next screen that is started and returns its intent. */
	public static Intent awaitStarted(Class<?> screen) {
		final Intent[] started = new Intent[1];
		waitUntil(() -> {
			// Each read removes one started intent, so intents for other screens met while waiting
			// are dropped.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		return started[0];
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	public static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Fills in and sends the Login screen of the given mode (privacy accepted). */
	public static Login submitLogin(int mode, String name, String password, boolean remember) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("loginMode", mode);
		Login login = start(Login.class, intent);
		((EditText) login.findViewById(R.id.etUsername)).setText(name);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		((CheckBox) login.findViewById(R.id.cbRemPwd)).setChecked(remember);
		((CheckBox) login.findViewById(R.id.cbPrivacy)).setChecked(true);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/** Logs in as device 1 by IMEI and returns the intent that opens its map. */
	public static Intent loginDevice() {
		submitLogin(1, IMEI, "123456", false);
		// Consumes MainDevice's start, so later awaits see only screens started after it.
		return awaitStarted(com.yw.cay.MainDevice.class);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick is true only when a click listener ran, so an unbound button fails here.
		assertTrue(view.performClick());
	}
}
