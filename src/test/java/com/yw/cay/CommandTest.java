/*
 * Exercises the command screen reached from More for device 1. It covers the list of six commands,
 * the confirm, form and edit dialogs the rows open, the toasts for each send outcome, and
 * CommandForm's checks of a config string. Helpers tap rows as a finger does and fill and send
 * dialogs. Every send is an asynchronous request, so they wait for the loading dialog to close.
 */
package com.yw.cay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.support.AppPrefs;
import model.CommandItem;
import testsupport.AppTestBase;
import ui.CommandForm;
import ui.ConfirmDialog;
import ui.EditDialog;
import ui.LoadingDialog;

public class CommandTest extends AppTestBase {

	/**
	 * Preference key of the stored command format, one key per default locale.
	 */
	static final String FORMAT_KEY = "Model5Language" + Locale.getDefault();

	/** Waits until no request with a loading dialog is pending. */
	static void settle() {
		// Settled once the latest dialog is not a LoadingDialog or is no longer showing.
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps the command list's row as a finger does and returns the dialog it opened. */
	static Dialog tap(Command command, int position) {
		ListView list = (ListView) command.findViewById(R.id.lv_listView);
		// The child view, position and id go through performItemClick so the list's item listener
		// runs as on a real tap.
		list.performItemClick(list.getChildAt(position), position, position);
		return ShadowDialog.getLatestDialog();
	}

	/** Logs in as device 1, drops the stored command format and opens Command from More. */
	static Command openCommand() {
		loginDevice();
		// Waits until login has stored a format, then blanks it so Command must fetch the list
		// again.
		waitUntil(() -> !AppPrefs.getInstance().getStringKeyed("DeviceSet", FORMAT_KEY).isEmpty());
		AppPrefs.getInstance().setStringKeyed("DeviceSet", FORMAT_KEY, "");
		ListView more = (ListView) start(More.class).findViewById(R.id.screen_list);
		more.performItemClick(more.getChildAt(0), 0, 0);
		Command command = start(Command.class, awaitStarted(Command.class));
		settle();
		return command;
	}

	static ViewGroup form(Dialog dialog) {
		// The form is the panel's first child; its child 1 is the interval field and child 3 the
		// spinner.
		return (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.ll_commandDialog_panel)).getChildAt(0);
	}

	static void sendForm(Dialog dialog, String interval) {
		((EditText) form(dialog).getChildAt(1)).setText(interval);
		dialog.findViewById(R.id.b_commandDialog_send).performClick();
		settle();
	}

	static void sendEdit(Dialog dialog, String text) {
		((EditDialog) dialog).editText.setText(text);
		((EditDialog) dialog).okButton.performClick();
		settle();
	}

	static void confirm(Command command, int position) {
		((ConfirmDialog) tap(command, position)).okButton.performClick();
		settle();
	}

	@Test
	public void commandsFromMoreSendEachType() {
		Command command = openCommand();
		ListView list = (ListView) command.findViewById(R.id.lv_listView);
		assertEquals(6, list.getAdapter().getCount());
		View row = list.getChildAt(4);
		assertEquals("Tracking mode", ((TextView) row.findViewById(R.id.tv_item_command_page_name)).getText().toString());
		assertEquals(2131099913, shadowOf(((ImageView) row.findViewById(R.id.iv_item_command_page_icon)).getDrawable()).getCreatedFromResId());

		confirm(command, 2);
		assertEquals(text(R.string.tip_commandsent_sms), lastToast());

		Dialog dialog = tap(command, 4);
		// The form opens with interval 60 and the spinner on item 1.
		assertEquals("60", ((EditText) form(dialog).getChildAt(1)).getText().toString());
		assertEquals(1, ((Spinner) form(dialog).getChildAt(3)).getSelectedItemPosition());
		// 5 is out of range and toasts tip_edit_error; 120 sends, and reopening the form shows
		// 120.
		sendForm(dialog, "5");
		assertEquals(text(R.string.tip_edit_error), lastToast());
		sendForm(dialog, "120");
		assertEquals(text(R.string.tip_commandsent_sms), lastToast());
		assertEquals("120", ((EditText) form(tap(command, 4)).getChildAt(1)).getText().toString());

		// Values over the edit's range get tip_edit_empty, including one beyond int range; toasts
		// are reset so the second check cannot pass on the earlier toast.
		sendEdit(tap(command, 1), "3000000000");
		assertEquals(text(R.string.tip_edit_empty), lastToast());
		ShadowToast.reset();
		sendEdit(tap(command, 1), "301");
		assertEquals(text(R.string.tip_edit_empty), lastToast());
		sendEdit(tap(command, 1), "30");
		assertEquals(text(R.string.tip_commandsent_sms), lastToast());

		// Row 0 opens CommandWeb on the help page of the local server.
		tap(command, 0);
		CommandWeb web = start(CommandWeb.class, awaitStarted(CommandWeb.class));
		assertEquals("http://127.0.0.1:8088/help", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
		click(command, R.id.iv_commandPage_record);
		awaitStarted(CommandRecord.class);
	}

	@Test
	public void sendCommandCodesGiveTheirToasts() {
		openCommand().finish();
		AppPrefs prefs = AppPrefs.getInstance();
		// Replacing "DYD" with "NONE" in the stored format turns the SMS toast into the GPRS one.
		prefs.setStringKeyed("DeviceSet", FORMAT_KEY, prefs.getStringKeyed("DeviceSet", FORMAT_KEY).replace("\"DYD\"", "\"NONE\""));
		// Reopened directly with DeviceID 1 so that the edited format is read.
		Command command = start(Command.class, new Intent(RuntimeEnvironment.getApplication(), Command.class).putExtra("DeviceID", 1));
		settle();
		confirm(command, 2);
		assertEquals(text(R.string.tip_commandsent_gprs), lastToast());
		// A wrong stored password makes the send fail with tip_commandsent_fail.
		prefs.setString("LoginPwd", "wrong");
		confirm(command, 3);
		assertEquals(text(R.string.tip_commandsent_fail), lastToast());
	}

	@Test
	public void formChecksBoundsAndRequired() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CommandItem item = new CommandItem();
		// Read with the checks below: entry one is required text of 3 to 5 characters, entry two
		// the same but optional, entry three text with 0-0 bounds that takes any length, entry
		// four a required number from 10 to 300, and entry five an optional number.
		item.setConfig("N-0-1-3-5-;O-0-0-3-5-;F-0-1-0-0-;I-2-1-10-300-;J-2-0-1-2-");
		CommandForm form = new CommandForm(activity, item);
		String[] f = form.formats;
		assertFalse(form.isValidText(f[0], ""));
		assertFalse(form.isValidText(f[0], "12"));
		assertTrue(form.isValidText(f[0], "123") && form.isValidText(f[0], "12345"));
		assertFalse(form.isValidText(f[0], "123456"));
		assertTrue(form.isValidText(f[1], ""));
		assertTrue(form.isValidText(f[2], "any length at all"));
		assertFalse(form.isValidNumber(f[3], ""));
		assertFalse(form.isValidNumber(f[3], "9"));
		assertTrue(form.isValidNumber(f[3], "10") && form.isValidNumber(f[3], "300"));
		assertFalse(form.isValidNumber(f[3], "301"));
		assertFalse(form.isValidNumber(f[3], "1x"));
		assertTrue(form.isValidNumber(f[4], ""));
	}
}
