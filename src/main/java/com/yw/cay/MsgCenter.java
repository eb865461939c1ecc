/*
 * Sets screen_plain under the screen_msg_center title once BaseActivity's onCreate has registered
 * the screen with App.
 */
package com.yw.cay;

import android.os.Bundle;

/** Message centre: a titled screen with a back button. */
public class MsgCenter extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitledContent(R.layout.screen_plain, R.string.screen_msg_center);
	}
}
