package com.yw.cay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.support.AppPrefs;
import model.User;
import store.UserStore;
import testsupport.AppTestBase;
import ui.EditDialog;

public class AccountTest extends AppTestBase {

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
		submit(c, "", "654321", "654321");
		submit(c, "123456", " ", "654321");
		assertNull(lastToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		submit(c, "123456", "654321", "65432");
		assertEquals(text(R.string.pwd_not_equal), lastToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		submit(c, "111111", "654321", "654321");
		waitUntil(() -> text(R.string.changepwd_on_error).equals(lastToast()));
		assertEquals("123456", AppPrefs.getInstance().getString("LoginPwd"));
		submit(c, "123456", " 654321 ", "654321");
		waitUntil(() -> text(R.string.changepwd_on_success).equals(lastToast()));
		assertEquals("654321", AppPrefs.getInstance().getString("LoginPwd"));
		assertEquals("654321", AppPrefs.getInstance().getString("LoginIMEIPwd"));
		assertTrue(c.isFinishing());
		submitLogin(1, IMEI, "654321", false);
		awaitStarted(MainDevice.class);
	}

	@Test
	public void userInfoShowsRefreshesAndEditsEachField() {
		submitLogin(2, USER, "123456", true);
		MainUser home = start(MainUser.class, awaitStarted(MainUser.class));
		ContentValues old = new ContentValues();
		old.put("UserName", "Old name");
		new UserStore().update(7, old);
		click(home, R.id.main_user_info);
		UserInfo u = start(UserInfo.class, awaitStarted(UserInfo.class));
		assertEquals(USER, shown(u, R.id.loginName));
		assertEquals("13800138000", shown(u, R.id.cellPhoneText));
		waitUntil(() -> shown(u, R.id.userName).equals("Demo Fleet"));
		assertEquals("Demo Fleet", new UserStore().getUser(7).getUserName());

		int[][] fields = {{R.id.userName, R.id.userName}, {R.id.firstName, R.id.firstNameText},
				{R.id.cellPhone, R.id.cellPhoneText}, {R.id.email, R.id.emailText}, {R.id.address, R.id.addressText}};
		String[] values = {"Fleet Two", "Han Mei", "13700000000", "two@example.com", "2 Keji Road"};
		for (int i = 0; i < 5; i++) {
			String value = values[i];
			int view = fields[i][1];
			edit(u, fields[i][0], value);
			waitUntil(() -> shown(u, view).equals(value));
		}
		User stored = new UserStore().getUser(7);
		assertArrayEquals(values, new String[]{stored.getUserName(), stored.getFirstName(), stored.getCellPhone(),
				stored.getPrimaryEmail(), stored.getAddress()});

		EditDialog d = edit(u, R.id.email, " ");
		assertSame(d, ShadowDialog.getLatestDialog());
		assertEquals(values[3], shown(u, R.id.emailText));
	}

	/** Opens a field's dialog, types the value and presses OK. */
	static EditDialog edit(Activity a, int row, String value) {
		click(a, row);
		EditDialog d = (EditDialog) ShadowDialog.getLatestDialog();
		d.editText.setText(value);
		assertTrue(d.okButton.performClick());
		return d;
	}
}
