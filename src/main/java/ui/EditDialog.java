// Single-field input dialog: a title, a hint message, an edit box, cancel and OK buttons.
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditDialog extends Dialog {
	public interface OnEditConfirmListener {
		void onConfirm(String text);
	}

	public EditText editText;
	public TextView messageView;
	private OnEditConfirmListener listener;

	public EditDialog(Activity activity, int titleRes) {
		this(activity, titleRes, InputType.TYPE_CLASS_TEXT);
	}

	public EditDialog(Activity activity, int titleRes, int inputType) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 16);
		TextView titleView = new TextView(activity);
		titleView.setText(titleRes);
		titleView.setTextSize(18);
		layout.addView(titleView);
		messageView = new TextView(activity);
		layout.addView(messageView);
		editText = new EditText(activity);
		editText.setInputType(inputType);
		layout.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Button cancelButton = new Button(activity);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(v -> dismiss());
		Button okButton = new Button(activity);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(v -> {
			if (listener != null)
				listener.onConfirm(editText.getText().toString().trim());
			dismiss();
		});
		LinearLayout buttons = new LinearLayout(activity);
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(okButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);
		setContentView(layout);
	}

	public void setInputText(String text) {
		editText.setText(text);
	}

	public void setOnETClickListener(OnEditConfirmListener listener) {
		this.listener = listener;
	}
}
