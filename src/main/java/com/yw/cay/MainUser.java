/*
 * Shows one row per stored device, as its name and current status, and routes the list and two
 * buttons to other screens. App.prepareUserSession runs before the device store is read. A row's
 * position indexes the same devices list the rows were built from, which keeps clicks and devices
 * aligned.
 */
package com.yw.cay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.yw.utils.App;

import app.support.AppPrefs;
import model.DeviceInfo;
import store.DeviceStore;

/** User home: the devices stored at login; one opens MainDevice, buttons open UserInfo and ChangePwd. */
public class MainUser extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_main_user);
		App.prepareUserSession();
		final List<DeviceInfo> devices = new DeviceStore().getAll();
		List<String> rows = new ArrayList<String>();
		for (DeviceInfo d : devices)
			rows.add(d.getName() + "\n" + d.getCarNowStatus());
		ListView list = (ListView) findViewById(R.id.main_user_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int deviceId = devices.get(position).getDeviceId();
				// The choice is also saved as SelectDeviceID, which More falls back to and
				// MService polls with.
				AppPrefs.getInstance().setInt("SelectDeviceID", deviceId);
				startActivity(new Intent(MainUser.this, MainDevice.class).putExtra("DeviceID", deviceId));
			}
		});
		findViewById(R.id.main_user_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainUser.this, UserInfo.class));
			}
		});
		findViewById(R.id.main_user_change_pwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainUser.this, ChangePwd.class));
			}
		});
	}
}
