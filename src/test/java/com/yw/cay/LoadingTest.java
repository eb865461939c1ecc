/*
 * Covers startup from the Loading splash. Without a saved login it opens LoginMode, whose three
 * buttons open Login with modes 1 to 3. With auto login it reloads the device or the user's
 * selection and lands on the matching main screen. Bad credentials turn auto login off. A server
 * timeout leaves the user waiting until a connectivity broadcast triggers a retry.
 */
package com.yw.cay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.support.AppPrefs;
import store.DeviceStore;
import stubs.TrackingServer;
import testsupport.AppTestBase;

public class LoadingTest extends AppTestBase {

	/**
	 * Writes the preferences that Loading reads for an automatic login.
	 */
	private static void autoLogin(int mode, String name, String password) {
		AppPrefs.getInstance().setBoolean("LoginAuto", true);
		AppPrefs.getInstance().setInt("LoginMode", mode);
		AppPrefs.getInstance().setString("LoginName", name);
		AppPrefs.getInstance().setString("LoginPwd", password);
	}

	/** Sets the Wi-Fi state (mobile off) and broadcasts the change. */
	private static void network(NetworkInfo.State state) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Mobile is cleared so only the Wi-Fi state decides connectivity.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
		// The broadcast makes listening components re-check the network.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void splashOpensLoginModeWhoseButtonsOpenLoginWithTheirMode() {
		start(Loading.class);
		// After 1400 ms of splash nothing has started yet; LoginMode follows later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		LoginMode modes = start(LoginMode.class, awaitStarted(LoginMode.class));
		int[] buttons = {R.id.mode_device, R.id.mode_user, R.id.mode_external};
		for (int i = 0; i < 3; i++) {
			click(modes, buttons[i]);
			assertEquals(i + 1, awaitStarted(Login.class).getIntExtra("loginMode", 0));
		}
	}

	@Test
	public void rememberedDeviceLoginLandsOnMainDeviceAtNextStart() {
		submitLogin(1, IMEI, "123456", true);
		awaitStarted(MainDevice.class);
		// The device store and selection are emptied so the next start must reload them,
		// reselecting device 1 named Blue Van.
		new DeviceStore().clear();
		AppPrefs.getInstance().setInt("SelectDeviceID", 0);
		start(Loading.class);
		awaitStarted(MainDevice.class);
		assertEquals(1, AppPrefs.getInstance().getInt("SelectDeviceID"));
		assertEquals("Blue Van", new DeviceStore().getDeviceInfo(1).getName());
	}

	@Test
	public void rememberedUserLoginLandsOnMainUserAtNextStart() {
		submitLogin(2, USER, "123456", true);
		awaitStarted(MainUser.class);
		new DeviceStore().clear();
		// The reload refills the store with three devices and cuts the saved selection to "1".
		AppPrefs.getInstance().setUserString("SelectDevices", 7, "1,4,40");
		start(Loading.class);
		awaitStarted(MainUser.class);
		assertEquals(3, new DeviceStore().getAll().size());
		assertEquals(7, AppPrefs.getInstance().getInt("SelectUserID"));
		assertEquals("1", AppPrefs.getInstance().getUserString("SelectDevices", 7));
	}

	@Test
	public void failedAutoLoginTurnsItOffAndOpensLoginMode() {
		autoLogin(1, IMEI, "wrong");
		start(Loading.class);
		awaitStarted(LoginMode.class);
		assertFalse(AppPrefs.getInstance().getBoolean("LoginAuto"));
		assertEquals(text(R.string.toast_get_device_info_fail), lastToast());

		autoLogin(2, USER, "wrong");
		start(Loading.class);
		awaitStarted(LoginMode.class);
		assertFalse(AppPrefs.getInstance().getBoolean("LoginAuto"));
		assertEquals(text(R.string.toast_get_user_info_fail), lastToast());
		// Six more seconds of looper time bring no other toast, so a failed auto login is not
		// retried.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(text(R.string.toast_get_user_info_fail), lastToast());
	}

	@Test
	public void serverDownGivesTimeoutToastAndNetworkComingBackRetries() {
		int port = server.getPort();
		server.stop();
		autoLogin(1, IMEI, "123456");
		start(Loading.class);
		// With the server stopped, auto login ends in login_timeout and starts nothing.
		waitUntil(() -> text(R.string.login_timeout).equals(lastToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		server = new TrackingServer(port);
		server.start();
		network(NetworkInfo.State.DISCONNECTED);
		int[] steps = {0};
		// The predicate turns true only on its 26th check, giving pending work that many rounds.
		waitUntil(() -> ++steps[0] > 25);
		// A disconnected state toasts toast_no_network and still opens nothing.
		assertEquals(text(R.string.toast_no_network), lastToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Reconnecting retries the login against the restarted server and reaches MainDevice.
		network(NetworkInfo.State.CONNECTED);
		awaitStarted(MainDevice.class);
		assertEquals(1, AppPrefs.getInstance().getInt("SelectDeviceID"));
	}
}
