/*
 * Dialog built in code: a title, a message line hidden until a caller shows it, and equal-width
 * cancel and OK buttons. OK runs the listener, if any, and then dismisses; cancel only dismisses.
 * messageView and okButton are public so callers and EditDialog can change them, and EditDialog
 * depends on the child order title, message, buttons to insert its field.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Yes/no dialog: a title, an optional message, cancel and OK buttons.
 */
public class ConfirmDialog extends Dialog {
	public interface OnConfirmListener {
		void onConfirm();
	}

	public TextView messageView;
	public Button okButton;
	private OnConfirmListener listener;

	public ConfirmDialog(Activity activity, int titleRes) {
		this(activity, activity.getString(titleRes));
	}

	public ConfirmDialog(Activity activity, String title) {
		super(activity);
		// Must come before setContentView, which the window feature request requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 16);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextSize(18);
		layout.addView(titleView);
		messageView = new TextView(activity);
		messageView.setPadding(0, 16, 0, 0);
		// GONE takes no space, so a dialog with only a title stays compact.
		messageView.setVisibility(View.GONE);
		layout.addView(messageView);
		Button cancelButton = new Button(activity);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		okButton = new Button(activity);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onConfirm();
				dismiss();
			}
		});
		LinearLayout buttons = new LinearLayout(activity);
		// Width 0 with weight 1 on each button splits the row evenly.
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(okButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);
		setContentView(layout);
	}

	public void setOnOKClickListener(OnConfirmListener listener) {
		this.listener = listener;
	}
}
