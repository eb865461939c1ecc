/*
 * Exercises MainDevice: the info window text, the zoom buttons, track drawing driven by refresh,
 * distance measuring from map taps, the centre-lock and follow modes, the back-key exit, and the
 * course and time helpers. The helpers read the YWMap fragment's view. Child 0 is the drawing that
 * takes touches. Child 1 is a TextView whose text starts with the centre and zoom, then lists the
 * markers and the track. tap turns a pixel offset into longitude at 256·2^zoom/360 pixels per
 * degree, so assertions can compare a tapped point with the centre the map reports.
 */
package com.yw.cay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.yw.maputils.YWMap;

import java.security.Permission;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.support.AppPrefs;
import app.support.DateUtil;
import data.DeviceStatusParser;
import model.DeviceInfo2;
import testsupport.AppTestBase;

public class MainDeviceTest extends AppTestBase {

	static YWMap map(Activity a) {
		return (YWMap) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.MapContainer);
	}

	static String info(Activity a) {
		TextView t = a.findViewById(R.id.MapInfoWindowTV);
		// The info window may not be shown yet; then this reads as "".
		return t == null ? "" : t.getText().toString();
	}

	/** Without spaces: aapt drops the trailing ones of ": ", "h " and "d ". */
	static String ns(String s) {
		return s.replace(" ", "");
	}

	static int icon(Activity a, int id) {
		// Gives the resource id the button's drawable was created from, so icon changes can be
		// compared by id.
		return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** What the stand-in map shows: its centre and zoom, then the device marker, other markers and track. */
	static String mapText(Activity a) {
		return ((TextView) ((ViewGroup) map(a).getView()).getChildAt(1)).getText().toString();
	}

	/** The map's centre latitude (0) or longitude (1) as the map shows it. */
	static double centre(Activity a, int i) {
		// Splits on commas and whitespace, so token 0 is the latitude and token 1 the longitude.
		return Double.parseDouble(mapText(a).split("[,\\s]+")[i]);
	}

	/** Taps the map drawing dx pixels east of its centre; returns the longitude tapped. */
	static double tap(Activity a, float dx) {
		View v = ((ViewGroup) map(a).getView()).getChildAt(0);
		// The width is halved with integer division before dx is added: a width of 1001 gives x =
		// 500 + dx.
		float x = v.getWidth() / 2 + dx, y = v.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// At zoom 16 there are 256·65536/360 ≈ 46603 pixels per degree, so dx = 100 is about
		// 0.00215° east of the centre.
		return centre(a, 1) + dx / (256 * Math.pow(2, map(a).getZoom()) / 360);
	}

	static boolean back(Activity a) {
		// True means the activity consumed the key.
		return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void mapShowsMovingDeviceRefreshesZoomsAndLocates() {
		MainDevice a = start(MainDevice.class, loginDevice());
		YWMap map = map(a);
		// Waits for the Address line, since that part of the info window fills in last.
		waitUntil(() -> info(a).contains("Address"));
		String t = ns(info(a));
		assertTrue(t, t.startsWith(ns("Blue Van\nStatus: Moving\nACC on\nTime: 20")));
		assertTrue(t, t.endsWith(ns("\nSpeed: 36km/h\nDirection: Northeast\nAddress: No GPS fix")));
		assertTrue(mapText(a), mapText(a).contains("\n1: icg_car_on_45\n"));
		// Starts at zoom 16. One zoom-in gives 17, and two zoom-outs give 15.
		assertEquals(16, map.getZoom(), 0);
		click(a, R.id.MainUIMapZoomInIB);
		assertEquals(17, map.getZoom(), 0);
		click(a, R.id.MainUIMapZoomOutIB);
		click(a, R.id.MainUIMapZoomOutIB);
		assertEquals(15, map.getZoom(), 0);

		assertFalse(mapText(a).contains("track points"));
		long t0 = SystemClock.uptimeMillis();
		double lat = centre(a, 0);
		click(a, R.id.AppBarRefreshIV);
		waitUntil(() -> mapText(a).contains("\n2 track points"));
		// After refresh draws 2 points, the clock is idled to 14.9 s past the refresh and still
		// shows 2. A third point comes only later, and the centre latitude then rises with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + 14900 - SystemClock.uptimeMillis()));
		assertTrue(mapText(a).contains("\n2 track points"));
		waitUntil(() -> mapText(a).contains("\n3 track points"));
		assertTrue(centre(a, 0) > lat);

		// This device shows the command button, and pressing it ends with the success toast.
		assertEquals(View.VISIBLE, a.findViewById(R.id.AppBarCommandBtn).getVisibility());
		click(a, R.id.AppBarCommandBtn);
		waitUntil(() -> text(R.string.SendCommandSuccess).equals(lastToast()));
	}

	@Test
	@Config(qualifiers = "zh")
	public void parkedDeviceGetsServerAddressAndNoLocateButton() {
		submitLogin(3, PLATE, "888888", false);
		// awaitStarted returns the intent the login produced, so the screen opens with the same
		// extras.
		MainDevice a = start(MainDevice.class, awaitStarted(MainDevice.class));
		waitUntil(() -> info(a).contains("Shennan Avenue"));
		// Device 2 is parked: its address comes from the server, its time is converted with
		// toLocalTime, and spaces are removed on both sides before comparing.
		assertEquals(ns("Red Car\nStatus: Parked(1h 2min)\nACC off\nTime: " + DateUtil.toLocalTime("2024-05-01 01:10:00")
				+ "\nDirection: West\nAddress: Shennan Avenue, Futian District, Shenzhen"), ns(info(a)));
		assertTrue(mapText(a).contains("\n2: icg_car_off_270"));
		// Unlike device 1, this device hides the command button.
		assertEquals(View.GONE, a.findViewById(R.id.AppBarCommandBtn).getVisibility());
	}

	@Test
	public void mapClickSetsCentreDistanceAndLocks() {
		MainDevice a = start(MainDevice.class, loginDevice());
		waitUntil(() -> mapText(a).contains("icg_"));
		double devLat = centre(a, 0), devLng = centre(a, 1);
		TextView distance = a.findViewById(R.id.MainUIDistanceTV);
		// A tap while distance mode is off shows no distance.
		tap(a, 100);
		assertNotEquals(View.VISIBLE, distance.getVisibility());
		click(a, R.id.MainUIDistanceIB);
		// Pressing the distance button after the tap shows 2xx m. Tapping 100000 px east (about
		// 2.15° at zoom 16) then gives 2xx km.
		assertTrue(distance.getText().toString(), distance.getText().toString().matches("Distance: ?2\\d\\dm"));
		double lng = tap(a, 100000);
		assertTrue(distance.getText().toString(), distance.getText().toString().matches("Distance: ?2\\d\\dkm"));

		// Long-pressing the lock moves the centre to the tapped longitude while keeping the
		// device's latitude. The same resource id is asserted for whichever button's long-press
		// mode is on.
		assertTrue(a.findViewById(R.id.MainUILockMapCenterIB).performLongClick());
		assertEquals(lng, centre(a, 1), 1e-6);
		assertEquals(devLat, centre(a, 0), 1e-6);
		assertEquals(0x7f0600a2, icon(a, R.id.MainUILockMapCenterIB));
		assertEquals(R.drawable.follow_device_off, icon(a, R.id.MainUIFollowDeviceIB));
		tap(a, 100);
		click(a, R.id.AppBarRefreshIV);
		waitUntil(() -> mapText(a).contains("\n2 track points"));
		// While the centre is locked, neither a tap nor a refresh with new track points moves the
		// centre.
		assertEquals(lng, centre(a, 1), 1e-6);
		click(a, R.id.MainUILockMapCenterIB);
		// A plain click leaves lock mode and sets the lock_center_b icon.
		assertEquals(R.drawable.lock_center_b, icon(a, R.id.MainUILockMapCenterIB));
		tap(a, -100000);
		assertTrue(distance.getText().toString(), distance.getText().toString().matches("Distance: ?\\d+m"));

		assertTrue(a.findViewById(R.id.MainUIFollowDeviceIB).performLongClick());
		// Long-pressing follow brings the centre back within 0.01° of the device and turns the
		// lock icon off.
		assertTrue(Math.abs(centre(a, 1) - devLng) < 0.01);
		assertEquals(0x7f0600a2, icon(a, R.id.MainUIFollowDeviceIB));
		assertEquals(R.drawable.lock_center_off, icon(a, R.id.MainUILockMapCenterIB));
		click(a, R.id.MainUIFollowDeviceIB);
		assertEquals(R.drawable.follow_device_b, icon(a, R.id.MainUIFollowDeviceIB));

		// A tap at longitude 5 east counts too.
		tap(a, (float) ((5 - centre(a, 1)) * 256 * Math.pow(2, map(a).getZoom()) / 360));
		// Five digits of km means 10000 to 99999 km.
		assertTrue(distance.getText().toString(), distance.getText().toString().matches("Distance: ?\\d{5}km"));
	}

	@Test
	public void refusedFirstLocationLeavesTheMapEmpty() {
		Intent open = loginDevice();
		// A wrong stored password makes the first location request fail, so no device marker ever
		// appears.
		AppPrefs.getInstance().setString("LoginPwd", "wrong");
		MainDevice a = start(MainDevice.class, open);
		int[] steps = {0};
		// Idles for 26 polls (about 1.3 s of looper time) before checking that nothing was drawn.
		waitUntil(() -> ++steps[0] > 25);
		assertFalse(mapText(a).contains("icg_"));
	}

	@Test
	public void backTwiceExitsDeviceModeOnceInUserMode() {
		MainDevice a = start(MainDevice.class, loginDevice());
		assertTrue(back(a));
		assertEquals(text(R.string.ClickAgainToConfirmExitCAY), lastToast());
		assertFalse(a.isFinishing());
		SecurityManager old = System.getSecurityManager();
		// The manager turns System.exit into a SecurityException that carries the status.
		// checkPermission accepts everything, so the old manager can be put back in finally.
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
			// A second back soon after the first calls System.exit(0). Reaching fail() means it
			// did not exit.
			back(a);
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}

		submitLogin(2, USER, "123456", false);
		MainUser home = start(MainUser.class, awaitStarted(MainUser.class));
		shadowOf((ListView) home.findViewById(R.id.main_user_list)).performItemClick(0);
		MainDevice d = start(MainDevice.class, awaitStarted(MainDevice.class));
		// When opened from the account's device list, MainDevice has the FunctionView title, and
		// one back press finishes it.
		assertEquals(text(R.string.FunctionView), ((TextView) d.findViewById(R.id.TitleBarTitle)).getText().toString());
		assertTrue(back(d));
		assertTrue(d.isFinishing());
	}

	@Test
	public void courseWordsAndTimeRules() {
		// The cases cover the 22.4/22.5 edge, 337.5 wrapping to north, negative and over-360
		// values, a word passed through unchanged, and empty staying empty.
		String[][] cases = {{"0", "due north"}, {"22.4", "due north"}, {"22.5", "northeast"}, {"90", "due east"},
				{"180", "due south"}, {"-45", "northwest"}, {"337.5", "due north"}, {"405", "northeast"},
				{"southwest", "southwest"}, {"", ""}};
		for (String[] c : cases) {
			DeviceInfo2 d = new DeviceInfo2();
			d.setCourse(c[0]);
			new DeviceStatusParser().parse(d);
			assertEquals(c[0], c[1], d.getCourse());
		}
		// 59.9 s shows as 59s. 3725 s is 1h 2min 5s, and the seconds are dropped. 90000 s is 1d 1h
		// 0min.
		assertEquals("59s", DateUtil.formatDuration(59.9));
		assertEquals("1min", DateUtil.formatDuration(60));
		assertEquals("1h2min", ns(DateUtil.formatDuration(3725)));
		assertEquals("1d1h0min", ns(DateUtil.formatDuration(90000)));
		TimeZone zone = TimeZone.getDefault();
		// In Asia/Shanghai (UTC+8), 23:59 becomes 07:59 the next day. The old default zone is
		// restored in finally so other tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals("2024-05-01 07:59:00", DateUtil.toLocalTime("2024-04-30 23:59:00"));
			assertEquals("--", DateUtil.toLocalTime("--"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
