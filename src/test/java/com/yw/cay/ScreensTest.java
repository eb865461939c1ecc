/*
 * Checks navigation from the map screen. Each info-window or title-bar button starts its screen,
 * which then opens with the expected title. More lists the five device screens and starts each of
 * them with DeviceID 1. In Google map mode the button bar is hidden, and a track-menu dialog opens
 * the same screens.
 */
package com.yw.cay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.support.AppPrefs;
import testsupport.AppTestBase;
import ui.TrackMenuDialog;

public class ScreensTest extends AppTestBase {

	/** Waits for the screen to be started, opens it and checks its title. */
	static Activity open(Class<? extends Activity> screen, int title) {
		// Opens the screen with the intent that was actually started, so its extras reach it.
		return titled(start(screen, awaitStarted(screen)), title);
	}

	static Activity titled(Activity a, int title) {
		assertEquals(text(title), ((TextView) a.findViewById(R.id.screen_title)).getText().toString());
		return a;
	}

	static MainDevice openMap() {
		MainDevice a = start(MainDevice.class, loginDevice());
		// Waits for the device marker, so the map buttons act on a loaded device.
		waitUntil(() -> MainDeviceTest.mapText(a).contains("icg_"));
		return a;
	}

	@Test
	public void mapButtonsOpenTheirScreensAndMoreListsTheDeviceScreens() {
		MainDevice a = openMap();
		Object[][] routes = {{R.id.MapInfoWindowHistoryBtn, HistoryTrack.class, R.string.HistoryTrack},
				{R.id.MapInfoWindowFenceBtn, Fence.class, R.string.ElectricFence},
				{R.id.DatailsStreetView, PanoViewNew.class, R.string.screen_street_view},
				{R.id.btn_msg_center, MsgCenter.class, R.string.screen_msg_center},
				{R.id.AppTitleSettingIB, Setting.class, R.string.screen_setting},
				{R.id.MapInfoWindowMoreBtn, More.class, R.string.More}};
		// After the loop, screen holds the last one opened, so More must stay last in routes.
		Activity screen = null;
		for (Object[] r : routes) {
			click(a, (Integer) r[0]);
			screen = open((Class<? extends Activity>) r[1], (Integer) r[2]);
		}
		ListView list = screen.findViewById(R.id.screen_list);
		Class<?>[] screens = {Command.class, CarData.class, DayReport.class, MonthReport.class, TravelReport.class};
		int[] labels = {R.string.screen_command, R.string.screen_car_data, R.string.screen_day_report,
				R.string.screen_month_report, R.string.screen_travel_report};
		assertEquals(5, list.getCount());
		for (int i = 0; i < 5; i++) {
			// The list's items are the label strings themselves.
			assertEquals(text(labels[i]), list.getItemAtPosition(i));
			shadowOf(list).performItemClick(i);
			assertEquals(1, awaitStarted(screens[i]).getIntExtra("DeviceID", -1));
		}
		titled(start(Audio.class), R.string.screen_audio);
	}

	@Test
	public void googleMapModeOpensScreensFromTheTrackMenu() {
		loginDevice();
		// Set before MainDevice is built, so the screen starts in mode 3.
		AppPrefs.getInstance().setInt("MapTypeInt", 3);
		MainDevice a = start(MainDevice.class);
		waitUntil(() -> MainDeviceTest.mapText(a).contains("icg_"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.MapInfoWindowButtonBar).getVisibility());
		// Child 3 of the map view is the mode button that opens the track menu.
		View mode = ((ViewGroup) MainDeviceTest.map(a).getView()).getChildAt(3);
		Object[][] items = {{HistoryTrack.class, R.string.HistoryTrack}, {Fence.class, R.string.ElectricFence},
				{More.class, R.string.More}};
		for (int i = 0; i < 3; i++) {
			assertTrue(mode.performClick());
			TrackMenuDialog menu = (TrackMenuDialog) ShadowDialog.getLatestDialog();
			TextView item = i == 0 ? menu.item1 : i == 1 ? menu.item2 : menu.item3;
			assertEquals(text((Integer) items[i][1]), item.getText().toString());
			item.performClick();
			// Picking an item closes the menu before the screen is started.
			assertFalse(menu.isShowing());
			open((Class<? extends Activity>) items[i][0], (Integer) items[i][1]);
		}
	}
}
