/*
 * Builds a title-less dialog in code: a vertical layout with the given title in 18sp text,
 * followed by three empty, clickable rows. The rows are exposed as public fields so the caller can
 * set their text and click listeners.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Menu dialog of a device: its name as title over three clickable rows.
 */
public class TrackMenuDialog extends Dialog {
	public TextView item1, item2, item3;

	public TrackMenuDialog(Activity activity, String title) {
		super(activity);
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 24, 32, 24);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextSize(18);
		layout.addView(titleView);
		item1 = addItem(layout);
		item2 = addItem(layout);
		item3 = addItem(layout);
		setContentView(layout);
	}

	private TextView addItem(LinearLayout layout) {
		TextView item = new TextView(getContext());
		item.setTextSize(16);
		item.setPadding(0, 24, 0, 24);
		item.setClickable(true);
		layout.addView(item);
		return item;
	}
}
