/*
 * Lists five screens by label and opens the tapped one with the device id this screen was given,
 * so every sub-screen works on the same device.
 */
package com.yw.cay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.support.AppPrefs;

/** More: lists the device's commands, OBD data and reports; each opens with the DeviceID. */
public class More extends BaseActivity {
	/**
	 * SCREENS and LABELS are parallel: a list position indexes both, so they must keep the same
	 * length and order.
	 */
	private static final Class<?>[] SCREENS = {Command.class, CarData.class, DayReport.class, MonthReport.class, TravelReport.class};
	private static final int[] LABELS = {R.string.screen_command, R.string.screen_car_data, R.string.screen_day_report, R.string.screen_month_report, R.string.screen_travel_report};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitledContent(R.layout.screen_list, R.string.More);
		// Without a DeviceID extra, the id last chosen on MainUser, saved as SelectDeviceID, is
		// used.
		final int deviceId = getIntent().getIntExtra("DeviceID", AppPrefs.getInstance().getInt("SelectDeviceID"));
		String[] labels = new String[LABELS.length];
		for (int i = 0; i < LABELS.length; i++)
			labels[i] = getString(LABELS[i]);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(More.this, SCREENS[position]).putExtra("DeviceID", deviceId));
			}
		});
	}
}
