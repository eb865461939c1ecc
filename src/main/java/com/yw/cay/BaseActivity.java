package com.yw.cay;

import android.app.Activity;
import android.os.Bundle;

import com.yw.utils.App;

/** Screens register with App while open and can finish with a transition. */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}

	public void finishWithAnimation(int enterAnim, int exitAnim) {
		finish();
		overridePendingTransition(enterAnim, exitAnim);
	}
}
