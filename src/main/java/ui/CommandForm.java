/*
 * Builds a vertical form from a command's config, a label plus an input per field, and keeps three
 * parallel lists that share indices: formats, types and views. The caller reads views[i] according
 * to types[i] and checks its text with isValidText or isValidNumber against formats[i]. Both
 * validators treat empty input as valid unless the required part is "1".
 */
package ui;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import model.CommandItem;

/**
 * Input form of a command from its config: fields split by ";", each
 * "label-type-required-min-max-choices" split by "-"; type 0 = text (min/max = length, checked when
 * max > 0), 1 = Spinner of the comma-separated choices, 2 = integer (min/max = value range);
 * required "1" = may not be empty.
 */
public class CommandForm {
	public CommandItem item;
	public List<Integer> types = new ArrayList<Integer>();
	public List<View> views = new ArrayList<View>();
	public String[] formats;
	private final LinearLayout layout;

	public CommandForm(Activity activity, CommandItem item) {
		this.item = item;
		// A null config throws here; String.split drops trailing empty fields, so a config ending
		// in ";" adds no empty field.
		formats = item.getConfig().split(";");
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (String format : formats) {
			String[] parts = format.split("-");
			// parts[1] must be present and numeric or construction fails; a spinner field also
			// needs parts[5].
			int type = Integer.parseInt(parts[1]);
			TextView label = new TextView(activity);
			label.setText(parts[0]);
			layout.addView(label);
			View input;
			if (type == 1) {
				Spinner spinner = new Spinner(activity);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
						android.R.layout.simple_spinner_item, parts[5].split(","));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				input = spinner;
			} else {
				EditText edit = new EditText(activity);
				// Type 2 allows signed digits only; any type other than 1 and 2 becomes plain
				// text.
				edit.setInputType(type == 2 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						: InputType.TYPE_CLASS_TEXT);
				input = edit;
			}
			types.add(type);
			views.add(input);
			layout.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public View getView() {
		return layout;
	}

	public boolean isValidText(String format, String text) {
		String[] parts = format.split("-");
		if (text.isEmpty())
			return !"1".equals(parts[2]);
		// Example: "Name-0-1-2-10" rejects "a" (1 < 2) and accepts "abc"; with max 0 any length
		// passes.
		int min = Integer.parseInt(parts[3]), max = Integer.parseInt(parts[4]);
		return max <= 0 || (text.length() >= min && text.length() <= max);
	}

	public boolean isValidNumber(String format, String text) {
		String[] parts = format.split("-");
		if (text.isEmpty())
			return !"1".equals(parts[2]);
		try {
			// Parsed as long so input beyond int range fails the bound check instead of throwing.
			// Example: with min -10 and max 10, "-5" passes; "99999999999" with max 100 fails.
			long value = Long.parseLong(text);
			return value >= Integer.parseInt(parts[3]) && value <= Integer.parseInt(parts[4]);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
