/*
 * Adds an EditText under the message of a ConfirmDialog and hands its trimmed text to a listener
 * when OK is pressed.
 */
package ui;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Single-field input dialog: a confirm dialog with a hint message and an edit box whose text OK
 * hands on.
 */
public class EditDialog extends ConfirmDialog {
	public interface OnEditConfirmListener {
		void onConfirm(String text);
	}

	public EditText editText;

	public EditDialog(Activity activity, int titleRes) {
		this(activity, titleRes, InputType.TYPE_CLASS_TEXT);
	}

	public EditDialog(Activity activity, int titleRes, int inputType) {
		super(activity, titleRes);
		// Shows the message line, which sits between the title and the new field.
		messageView.setVisibility(View.VISIBLE);
		editText = new EditText(activity);
		editText.setInputType(inputType);
		((ViewGroup) messageView.getParent()).addView(editText, 2);
	}

	public void setInputText(String text) {
		editText.setText(text);
	}

	/**
	 * Replaces any listener set with setOnOKClickListener, since both use the one slot.
	 */
	public void setOnETClickListener(final OnEditConfirmListener listener) {
		setOnOKClickListener(new OnConfirmListener() {
			@Override
			public void onConfirm() {
				// Trimmed, so input of only spaces arrives as an empty string; the dialog
				// dismisses after this returns.
				listener.onConfirm(editText.getText().toString().trim());
			}
		});
	}
}
