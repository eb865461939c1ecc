/*
 * Runs the account screens end to end against the TrackingServer: log in, move from the main
 * screen to password change or user info, then drive their fields and dialogs. Helpers fill and
 * submit the password form, read a TextView, open a field's EditDialog and choose a head photo
 * source. Requests answer asynchronously, so each step waits on a toast, a started activity or
 * view text before asserting.
 */
package com.yw.cay;

import static com.yw.cay.CommandTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import app.support.AppPrefs;
import model.User;
import store.UserStore;
import stubs.TrackingServer;
import testsupport.AppTestBase;
import ui.EditDialog;

public class AccountTest extends AppTestBase {

	/**
	 * Fills the old, new and confirm fields, then presses submit.
	 */
	static void submit(ChangePwd c, String old, String pwd, String confirm) {
		((EditText) c.findViewById(R.id.et_oldpwd)).setText(old);
		((EditText) c.findViewById(R.id.et_newpwd)).setText(pwd);
		((EditText) c.findViewById(R.id.et_pwd)).setText(confirm);
		click(c, R.id.btn_submit);
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void changePasswordChecksFieldsAndStoresTheNewOne() {
		submitLogin(1, IMEI, "123456", true);
		MainDevice m = start(MainDevice.class, awaitStarted(MainDevice.class));
		click(m, R.id.AppTitleSettingIB);
		Setting s = start(Setting.class, awaitStarted(Setting.class));
		shadowOf((ListView) s.findViewById(R.id.screen_list)).performItemClick(0);
		ChangePwd c = start(ChangePwd.class, awaitStarted(ChangePwd.class));
		// An empty old password or a blank new one is refused without a toast. No service was
		// stopped, which shows that no request began.
		submit(c, "", "654321", "654321");
		submit(c, "123456", " ", "654321");
		assertNull(lastToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		// A confirmation that differs from the new password toasts pwd_not_equal and still sends
		// nothing.
		submit(c, "123456", "654321", "65432");
		assertEquals(text(R.string.pwd_not_equal), lastToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		// A request that fails on the way starts the stopped notification service again.
		int port = server.getPort();
		// The port is kept so a server can be restarted on the same address after the failed
		// request.
		server.stop();
		// Cleared so the wait below sees only the restart caused by this failed request.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		submit(c, "123456", "654321", "654321");
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
		server = new TrackingServer(port);
		server.start();
		// A wrong old password gets changepwd_on_error and leaves the stored password as it was.
		submit(c, "111111", "654321", "654321");
		waitUntil(() -> text(R.string.changepwd_on_error).equals(lastToast()));
		assertEquals("123456", AppPrefs.getInstance().getString("LoginPwd"));
		// Spaces around the new password are trimmed, so " 654321 " matches the confirm field, and
		// 654321 is stored under both password keys.
		submit(c, "123456", " 654321 ", "654321");
		waitUntil(() -> text(R.string.changepwd_on_success).equals(lastToast()));
		assertEquals("654321", AppPrefs.getInstance().getString("LoginPwd"));
		assertEquals("654321", AppPrefs.getInstance().getString("LoginIMEIPwd"));
		assertTrue(c.isFinishing());
		// Logging in again with the new password still reaches MainDevice, so the server took the
		// change.
		submitLogin(1, IMEI, "654321", false);
		awaitStarted(MainDevice.class);
	}

	@Test
	public void userInfoShowsRefreshesAndEditsEachField() {
		submitLogin(2, USER, "123456", true);
		MainUser home = start(MainUser.class, awaitStarted(MainUser.class));
		ContentValues old = new ContentValues();
		old.put("UserName", "Old name");
		// A stale name is stored for user 7 first, so the screen must replace it with the server's
		// value.
		new UserStore().update(7, old);
		click(home, R.id.main_user_info);
		UserInfo u = start(UserInfo.class, awaitStarted(UserInfo.class));
		// The login name and phone show at once from stored data; the user name waits for the
		// server reply, which also updates the store.
		assertEquals(USER, shown(u, R.id.loginName));
		assertEquals("13800138000", shown(u, R.id.cellPhoneText));
		waitUntil(() -> shown(u, R.id.userName).equals("Demo Fleet"));
		assertEquals("Demo Fleet", new UserStore().getUser(7).getUserName());

		// Each pair is the row to tap and the TextView that shows its value; for the user name
		// they are the same view.
		int[][] fields = {{R.id.userName, R.id.userName}, {R.id.firstName, R.id.firstNameText},
				{R.id.cellPhone, R.id.cellPhoneText}, {R.id.email, R.id.emailText}, {R.id.address, R.id.addressText}};
		String[] values = {"Fleet Two", "Han Mei", "13700000000", "two@example.com", "2 Keji Road"};
		for (int i = 0; i < 5; i++) {
			String value = values[i];
			// Copied into locals because the lambda below can capture only effectively final
			// values.
			int view = fields[i][1];
			edit(u, fields[i][0], value);
			waitUntil(() -> shown(u, view).equals(value));
		}
		User stored = new UserStore().getUser(7);
		assertArrayEquals(values, new String[]{stored.getUserName(), stored.getFirstName(), stored.getCellPhone(),
				stored.getPrimaryEmail(), stored.getAddress()});

		// A blank email is refused: the dialog stays the latest one and the shown email keeps its
		// last value.
		EditDialog d = edit(u, R.id.email, " ");
		assertSame(d, ShadowDialog.getLatestDialog());
		assertEquals(values[3], shown(u, R.id.emailText));
	}

	static int headRes(UserInfo u) {
		// Gives the resource the head drawable was created from; a downloaded photo yields a
		// different value than the launcher icon.
		return shadowOf(((ImageView) u.findViewById(R.id.userHead)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the head photo and picks camera (0) or album (1); returns what was started for the result. */
	static IntentForResult pickPhoto(UserInfo u, int which) {
		click(u, R.id.userHead);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// The choice dialog always offers exactly two items: camera, then album.
		assertEquals(2, choice.getListView().getCount());
		shadowOf(choice.getListView()).performItemClick(which);
		return shadowOf(u).getNextStartedActivityForResult();
	}

	@Test
	public void headPhotoFromTheAlbumIsCroppedAndUploaded() {
		submitLogin(2, USER, "123456", false);
		click(start(MainUser.class, awaitStarted(MainUser.class)), R.id.main_user_info);
		Intent open = awaitStarted(UserInfo.class);
		UserInfo u = start(UserInfo.class, open);
		assertEquals(R.drawable.ic_launcher, headRes(u));

		IntentForResult camera = pickPhoto(u, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A cancelled camera result is fed back before the album path is tried.
		shadowOf(u).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

		IntentForResult album = pickPhoto(u, 1);
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		shadowOf(u).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		// A picked image starts a crop activity, whose result carries the bitmap in the "data"
		// extra.
		IntentForResult crop = shadowOf(u).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(u).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// Waits for the upload's loading dialog to close, then opens a fresh UserInfo whose head
		// must no longer be the launcher icon.
		settle();
		UserInfo again = start(UserInfo.class, open);
		waitUntil(() -> headRes(again) != R.drawable.ic_launcher);
	}

	/** Opens a field's dialog, types the value and presses OK. */
	static EditDialog edit(Activity a, int row, String value) {
		click(a, row);
		// Assumes the tapped row opened an EditDialog; performClick returns true only when OK has
		// a click listener.
		EditDialog d = (EditDialog) ShadowDialog.getLatestDialog();
		d.editText.setText(value);
		assertTrue(d.okButton.performClick());
		return d;
	}
}
