/*
 * Untitled dialog with a progress spinner and a message line that stays empty until setMessage;
 * instances come only from create.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal loading dialog: a spinner beside a message line.
 */
public class LoadingDialog extends Dialog {
	private final TextView messageView;

	private LoadingDialog(Context context) {
		super(context);
		// Must come before setContentView, which the window feature request requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setPadding(30, 0, 0, 0);
		layout.addView(messageView);
		setContentView(layout);
	}

	public static LoadingDialog create(Context context) {
		return new LoadingDialog(context);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}
}
