/*
 * Builds short toasts from a string resource id or literal text on the App singleton's context;
 * callers still call show() themselves.
 */
package ui;

import android.widget.Toast;

import com.yw.utils.App;

/** Short toasts made with the application context. */
public class ToastUtil {

	public static Toast makeText(int resId) {
		return Toast.makeText(App.getInstance(), resId, Toast.LENGTH_SHORT);
	}

	public static Toast makeText(String text) {
		return Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT);
	}
}
