/*
 * Sets screen_plain under the HistoryTrack title once BaseActivity's onCreate has registered the
 * screen with App.
 */
package com.yw.cay;

import android.os.Bundle;

/** History track: a titled screen with a back button. */
public class HistoryTrack extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitledContent(R.layout.screen_plain, R.string.HistoryTrack);
	}
}
