/*
 * Builds its single row from the screen_change_pwd string on the shared screen_list layout, under
 * the settings title.
 */
package com.yw.cay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Settings: one entry that opens ChangePwd. */
public class Setting extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitledContent(R.layout.screen_list, R.string.screen_setting);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{getString(R.string.screen_change_pwd)}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With only one row, every position opens ChangePwd, so position is not checked.
				startActivity(new Intent(Setting.this, ChangePwd.class));
			}
		});
	}
}
