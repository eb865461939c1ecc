/*
 * Drives the Login screen through its three modes against the local TrackingServer and checks what
 * a login leaves behind: the stored preferences, the next started screen and the shown toasts. The
 * tests use mode 1 with the IMEI, mode 2 with the account name and mode 3 with the plate. A test
 * either fills and sends the form through submitLogin, or opens the screen unfilled through open
 * to inspect what it prefills. Replies arrive on other threads, so every check of a reply's effect
 * goes through waitUntil. assertNoLogin is the negative check: it idles for a while and then
 * requires that no name was stored and no screen was started.
 */
package com.yw.cay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.support.AppPrefs;
import store.DeviceStore;
import testsupport.AppTestBase;

public class LoginTest extends AppTestBase {

	/** Gives a reply time to arrive: afterwards nothing sent means nothing stored and no screen. */
	private static void assertNoLogin() {
		// A one-element array lets the lambda count. The condition first holds on the 26th poll,
		// so about 26 × 50 ms = 1.3 s of looper time passes.
		int[] steps = {0};
		waitUntil(() -> ++steps[0] > 25);
		assertEquals("", AppPrefs.getInstance().getString("LoginName"));
		// getNextStartedActivity removes what it returns, so null means no screen was started
		// since the last read.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static Login open(int mode) {
		// Nothing is typed into the fields, so the test sees only what the screen fills in by
		// itself for that mode.
		return start(Login.class, new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("loginMode", mode));
	}

	private static String field(Login login, int id) {
		return ((EditText) login.findViewById(id)).getText().toString();
	}

	@Test
	public void imeiAndCarPlateLoginsOpenMainDeviceForThatDevice() {
		loginDevice();
		// loginDevice has already waited for MainDevice to start, so device 1's selection and name
		// are stored by now.
		assertEquals(1, AppPrefs.getInstance().getInt("SelectDeviceID"));
		assertEquals("Blue Van", new DeviceStore().getDeviceInfo(1).getName());
		// Waits until the DeviceSet entry keyed by "Model5Language" plus the default locale is
		// non-empty, and only then sends the second login.
		waitUntil(() -> !AppPrefs.getInstance().getStringKeyed("DeviceSet", "Model5Language" + Locale.getDefault()).isEmpty());

		// A plate login with its own password replaces the selection: afterwards device 2 is
		// selected and LoginMode is 3.
		submitLogin(3, PLATE, "888888", false);
		awaitStarted(MainDevice.class);
		assertEquals(2, AppPrefs.getInstance().getInt("SelectDeviceID"));
		assertEquals("Red Car", new DeviceStore().getDeviceInfo(2).getName());
		assertEquals(3, AppPrefs.getInstance().getInt("LoginMode"));
	}

	@Test
	public void accountLoginDropsRemovedDevicesFromTheSelection() {
		// The saved selection under key 7 lists devices 1, 4 and 40. After the account login only
		// "1" remains, so the entries that the account reply lacks are dropped.
		AppPrefs.getInstance().setUserString("SelectDevices", 7, "1,4,40");
		submitLogin(2, USER, "123456", false);
		awaitStarted(MainUser.class);
		assertEquals("1", AppPrefs.getInstance().getUserString("SelectDevices", 7));
	}

	@Test
	public void emptyNameOrPasswordGivesToastAndSendsNothing() {
		submitLogin(1, "", "123456", false);
		assertEquals(text(R.string.toast_namepwd), lastToast());
		// A password made of one space is refused like an empty one.
		submitLogin(1, IMEI, " ", false);
		assertEquals(text(R.string.toast_namepwd), lastToast());
		assertNoLogin();
		// The toast is still the same after the wait, so no reply arrived to replace it.
		assertEquals(text(R.string.toast_namepwd), lastToast());
	}

	@Test
	public void privacyUncheckedShowsPrivacyDialogAndSendsNothing() {
		Login login = open(1);
		((EditText) login.findViewById(R.id.etUsername)).setText(IMEI);
		((EditText) login.findViewById(R.id.etPassword)).setText("123456");
		((CheckBox) login.findViewById(R.id.cbPrivacy)).setChecked(false);
		click(login, R.id.btnLogin);
		// With privacy unchecked, the button shows the privacy dialog and sends no request.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(text(R.string.privacy_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNoLogin();
	}

	@Test
	public void wrongPasswordAndUnknownNamesGiveTheirToasts() {
		// Each wait is for that attempt's own toast, so a submit happens only after the previous
		// reply has been handled.
		submitLogin(1, IMEI, "654321", false);
		waitUntil(() -> text(R.string.toast_login_fail).equals(lastToast()));
		submitLogin(1, "000000000000000", "123456", false);
		waitUntil(() -> text(R.string.toast_equipment_not_found).equals(lastToast()));
		submitLogin(2, "nobody", "123456", false);
		waitUntil(() -> text(R.string.toast_user_not_found).equals(lastToast()));
		submitLogin(3, "Z00000", "123456", false);
		waitUntil(() -> text(R.string.toast_car_plate_not_found).equals(lastToast()));
		assertNoLogin();
	}

	@Test
	public void rememberedPasswordFillsOnlyItsOwnMode() {
		// Sending with remember on stores LoginAuto together with the name and password for mode
		// 1.
		submitLogin(1, IMEI, "123456", true);
		awaitStarted(MainDevice.class);
		assertTrue(AppPrefs.getInstance().getBoolean("LoginAuto"));
		Login imei = open(1);
		assertEquals(IMEI, field(imei, R.id.etUsername));
		assertEquals("123456", field(imei, R.id.etPassword));
		Login plate = open(3);
		// Mode 3 opens with blank fields, so remembered credentials are filled in only for the
		// mode they were saved under.
		assertEquals("", field(plate, R.id.etUsername));
		assertEquals("", field(plate, R.id.etPassword));
	}

	@Test
	public void clearButtonsShowPasswordAndMapChoice() {
		Login login = open(1);
		((EditText) login.findViewById(R.id.etUsername)).setText("abc");
		((EditText) login.findViewById(R.id.etPassword)).setText("def");
		click(login, R.id.ivCleanName);
		click(login, R.id.ivCleanPassword);
		assertEquals("", field(login, R.id.etUsername) + field(login, R.id.etPassword));
		EditText password = login.findViewById(R.id.etPassword);
		((CheckBox) login.findViewById(R.id.cbShowPsd)).setChecked(true);
		// The show-password box switches the input type both ways.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		((CheckBox) login.findViewById(R.id.cbShowPsd)).setChecked(false);
		assertNotEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());

		RadioGroup maps = login.findViewById(R.id.rgNavi);
		// Before any choice, MapTypeInt is 2. Picking rbGaode stores "AMap" and 1.
		assertEquals(2, AppPrefs.getInstance().getInt("MapTypeInt"));
		maps.check(R.id.rbGaode);
		assertEquals("AMap", AppPrefs.getInstance().getString("MapType"));
		maps.check(R.id.rbGoogle);
		// Picking Google while it is not installed gives a toast, puts the check back on rbGaode
		// and leaves MapTypeInt at 1.
		assertEquals(text(R.string.toast_google_not_install), lastToast());
		assertEquals(R.id.rbGaode, maps.getCheckedRadioButtonId());
		assertEquals(1, AppPrefs.getInstance().getInt("MapTypeInt"));
	}
}
