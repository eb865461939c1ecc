/*
 * Pins the app.support helpers directly under Robolectric. Each test builds its own inputs, such
 * as preference values, shadowed connectivity, a temporary PNG or a fresh ImageView. It then
 * checks edge values: out-of-range states, null or short text, unknown names and repeated loads.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import testsupport.AppTestBase;

public class SupportTest extends AppTestBase {

	@Test
	public void userIntsFollowTheLoginModeButUserStringsDoNot() {
		AppPrefs prefs = AppPrefs.getInstance();
		prefs.setInt("LoginMode", 1);
		prefs.setUserInt("Speed", 7, 60);
		prefs.setUserString("SelectDevices", 7, "1,2");
		// A different user id under the same login mode finds nothing, so the getter returns 0.
		assertEquals(0, prefs.getUserInt("Speed", 8));
		prefs.setInt("LoginMode", 2);
		// The int key includes the login mode, so mode 2 has its own unset slot, while the string
		// written under mode 1 is still found.
		assertEquals(0, prefs.getUserInt("Speed", 7));
		assertEquals("1,2", prefs.getUserString("SelectDevices", 7));
		prefs.setInt("LoginMode", 1);
		// Back in mode 1, the 60 written earlier is read again.
		assertEquals(60, prefs.getUserInt("Speed", 7));
	}

	@Test
	public void iconIdsNameTheirDrawablesAndUnknownNamesFallBack() {
		IconResourceMap icons = new IconResourceMap();
		// Every key must equal the entry name of the drawable id it maps to.
		for (Map.Entry<String, Integer> icon : icons.iconIds.entrySet()) {
			assertEquals(icon.getKey(), RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon.getValue()));
		}
		// An unknown name and null resolve to the same fallback id, which the next line shows is
		// default_icon.
		assertEquals(icons.getResourceId("nope"), icons.getResourceId(null));
		assertEquals("default_icon", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icons.getResourceId(null)));
	}

	@Test
	public void statusStatesOutOfRangeGiveZeroAndGroupsSplitAsDocumented() {
		// For -1 and 5 every getter returns 0, so the sum of all seven is 0.
		for (int state : new int[] {-1, 5}) {
			StatusResolver s = new StatusResolver(state);
			assertEquals(0, s.getLabelRes() + s.getDescRes() + s.getIconRes() + s.getColorRes() + s.getSummaryRes()
					+ s.getHintRes() + s.getImageRes());
		}
		// The assertions below fix the groupings: labels match for 0 and 4; descriptions split 0
		// from 1 and 4; hints split 0 and 1 from 2 and 4; and the icon of 0 doubles as the image
		// of 1.
		StatusResolver s0 = new StatusResolver(0), s1 = new StatusResolver(1), s2 = new StatusResolver(2), s4 = new StatusResolver(4);
		assertEquals(s0.getLabelRes(), s4.getLabelRes());
		assertNotEquals(s0.getDescRes(), s1.getDescRes());
		assertEquals(s1.getDescRes(), s4.getDescRes());
		assertEquals(s0.getHintRes(), s1.getHintRes());
		assertNotEquals(s1.getHintRes(), s2.getHintRes());
		assertEquals(s2.getHintRes(), s4.getHintRes());
		assertEquals(s0.getIconRes(), s1.getImageRes());
		assertNotEquals(s0.getImageRes(), s1.getImageRes());
		assertNotEquals(s1.getColorRes(), s2.getColorRes());
	}

	@Test
	public void ellipsizeCutsAtTheCountAndMarksExactLength() {
		// Text as long as the count or longer is cut to count characters plus an ellipsis, even
		// when nothing is removed, as with "abc" at 3. Shorter, empty and null text come back
		// unchanged.
		assertEquals("abc\u2026", TextEllipsizer.ellipsize(3, "abc"));
		assertEquals("abc\u2026", TextEllipsizer.ellipsize(3, "abcdef"));
		assertEquals("ab", TextEllipsizer.ellipsize(3, "ab"));
		assertNull(TextEllipsizer.ellipsize(3, null));
		assertEquals("", TextEllipsizer.ellipsize(3, ""));
	}

	@Test
	public void networkTypeIsWifiThenMobileThenNone() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Wi-Fi that is only connecting still yields 1 over a connected mobile network. With the
		// Wi-Fi info removed, the connected mobile yields 2; a disconnected mobile yields 3.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, NetworkUtils.getNetworkType(app));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(2, NetworkUtils.getNetworkType(app));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(3, NetworkUtils.getNetworkType(app));
	}

	@Test
	public void countdownCallsItsFinishListener() {
		// An array lets the lambda set the flag.
		boolean[] finished = {false};
		CountdownTimer timer = new CountdownTimer(1000, 100);
		timer.setOnFinishListener(() -> finished[0] = true);
		timer.start();
		// Advancing the paused main looper 900 ms of the 1000 ms total does not finish; 200 ms
		// more passes 1000 and fires the listener.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(finished[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(finished[0]);
	}

	@Test
	public void decodeSamplesInPowersOfTwoAndRotateSwapsSides() throws Exception {
		// An 800x600 PNG: target 100 halves the width to 400, target 0 quarters it to 200, target
		// 400 keeps all 800, and a missing file gives null.
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(400, BitmapUtils.decodeSampledBitmap(file, 100).getWidth());
		assertEquals(200, BitmapUtils.decodeSampledBitmap(file, 0).getWidth());
		assertEquals(800, BitmapUtils.decodeSampledBitmap(file, 400).getWidth());
		assertNull(BitmapUtils.decodeSampledBitmap(new File(file.getPath() + ".gone"), 100));
		Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// A zero-degree turn returns the same Bitmap instance; 90 degrees swaps 40x20 into 20x40.
		assertSame(wide, BitmapUtils.rotateBitmap(wide, 0));
		Bitmap turned = BitmapUtils.rotateBitmap(wide, 90);
		assertEquals(20, turned.getWidth());
		assertEquals(40, turned.getHeight());
		file.delete();
	}

	@Test
	public void imageFadesInOnlyTheFirstTimeItsUriLoads() {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FadeInImageListener listener = new FadeInImageListener();
		// A failed load, with a null bitmap, starts no animation; the first successful load of
		// that URI fades in.
		listener.onLoadingComplete("http://x/failed", view, null);
		assertNull(view.getAnimation());
		listener.onLoadingComplete("http://x/failed", view, bitmap);
		assertNotNull(view.getAnimation());
		// The animation is cleared, and a new listener then leaves the view alone for the same
		// URI, so the set of URIs already shown is shared across listener instances.
		view.clearAnimation();
		view.setAnimation(null);
		new FadeInImageListener().onLoadingComplete("http://x/failed", view, bitmap);
		assertNull(view.getAnimation());
	}
}
