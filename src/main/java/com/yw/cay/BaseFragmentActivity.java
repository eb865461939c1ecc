/*
 * Lets callers replace the transition for the screen change they have just started or finished.
 */
package com.yw.cay;

import androidx.fragment.app.FragmentActivity;

/** A FragmentActivity screen (it holds the map) with a settable transition. */
public class BaseFragmentActivity extends FragmentActivity {

	public void setTransitionAnimation(int enterAnim, int exitAnim) {
		overridePendingTransition(enterAnim, exitAnim);
	}
}
