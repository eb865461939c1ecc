package com.yw.cay;

import androidx.fragment.app.FragmentActivity;

import com.yw.utils.App;

/** A FragmentActivity screen (it holds the map) with a settable transition. */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.getInstance().removeActivity(this);
	}

	public void setTransitionAnimation(int enterAnim, int exitAnim) {
		overridePendingTransition(enterAnim, exitAnim);
	}
}
