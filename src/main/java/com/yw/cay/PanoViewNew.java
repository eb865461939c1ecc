/*
 * Sets screen_plain under the screen_street_view title once BaseActivity's onCreate has registered
 * the screen with App.
 */
package com.yw.cay;

import android.os.Bundle;

/** Street view: a titled screen with a back button. */
public class PanoViewNew extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitledContent(R.layout.screen_plain, R.string.screen_street_view);
	}
}
