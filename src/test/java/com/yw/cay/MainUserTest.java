/*
 * Logs in with an account and checks MainUser's device list: three rows, the second being "Red
 * Car". Tapping that row opens MainDevice for device 2 and selects it, and the info and
 * change-password buttons open their screens.
 */
package com.yw.cay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import app.support.AppPrefs;
import testsupport.AppTestBase;

public class MainUserTest extends AppTestBase {

	@Test
	public void userLoginListsTheAccountsDevicesAndOneOpensItsMap() {
		submitLogin(2, USER, "123456", false);
		MainUser home = start(MainUser.class, awaitStarted(MainUser.class));
		ListView list = home.findViewById(R.id.main_user_list);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(1).toString().startsWith("Red Car"));
		// Row position 1 belongs to device id 2, and that id is passed on as the DeviceID extra.
		list.performItemClick(null, 1, 0);
		assertEquals(2, awaitStarted(MainDevice.class).getIntExtra("DeviceID", 0));
		assertEquals(2, AppPrefs.getInstance().getInt("SelectDeviceID"));
		click(home, R.id.main_user_info);
		awaitStarted(UserInfo.class);
		click(home, R.id.main_user_change_pwd);
		awaitStarted(ChangePwd.class);
	}
}
