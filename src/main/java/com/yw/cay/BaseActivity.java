/*
 * Registers the screen with App in onCreate, so subclasses must call super.onCreate. Its helpers
 * set a titled layout or finish with given transition animations.
 */
package com.yw.cay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yw.utils.App;

/** Screens register with App, which finishes them after a login or logout, and can finish with a transition. */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
	}

	/** The screens added here: a layout with a title and a back button that finishes. */
	protected void setTitledContent(int layoutRes, int titleRes) {
		// The layout must contain screen_title as a TextView and a screen_back view, or the
		// lookups below fail.
		setContentView(layoutRes);
		((TextView) findViewById(R.id.screen_title)).setText(titleRes);
		findViewById(R.id.screen_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void finishWithAnimation(int enterAnim, int exitAnim) {
		finish();
		// Set right after finish, the point at which Android applies it to the closing screen.
		overridePendingTransition(enterAnim, exitAnim);
	}
}
