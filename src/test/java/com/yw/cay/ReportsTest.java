/*
 * Opens the report screens for a device after an account login and checks the values the server
 * supplies: CarData's OBD fields, DayReport and MonthReport stepping through dates, TravelReport's
 * trip list, and loading from a zone with a half-hour western offset. open passes DeviceID the
 * same way More does. await polls one TextView until it shows the expected string. Expected dates
 * come from CalendarViewTest's helpers, so the tests hold on any day.
 */
package com.yw.cay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

public class ReportsTest extends AppTestBase {

	/** Logs in as user demo and opens the screen for the device, as More does. */
	static <T extends Activity> T open(Class<T> screen, int deviceId) {
		submitLogin(2, USER, "123456", false);
		awaitStarted(MainUser.class);
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("DeviceID", deviceId));
	}

	static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void await(Activity activity, int id, String value) {
		waitUntil(() -> shown(activity, id).equals(value));
	}

	@Test
	public void carDataShowsObdFieldsOrEmpty() {
		CarData data = open(CarData.class, 1);
		// Device 1 has OBD data, and field 16 joins two flags with their resource labels.
		await(data, R.id.tv_obd1, "8.5");
		assertEquals("14.1", shown(data, R.id.tv_obd2));
		assertEquals("1" + text(R.string.AlarmMsg17) + "0" + text(R.string.AlarmMsg20), shown(data, R.id.tv_obd16));
		assertEquals("70", shown(data, R.id.tv_obd_extra_9));
		assertEquals(View.VISIBLE, data.findViewById(R.id.obd_extra_content).getVisibility());
		// Device 3 has no OBD data, so the empty view shows and the content is gone.
		CarData none = start(CarData.class, new Intent(data, CarData.class).putExtra("DeviceID", 3));
		waitUntil(() -> none.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.obd_content).getVisibility());
	}

	@Test
	public void dayReportStepsAndPicksDays() {
		DayReport report = open(DayReport.class, 1);
		String today = CalendarViewTest.day(0);
		await(report, R.id.txt_time, "1h25m");
		assertEquals("56.3 KM", shown(report, R.id.txt_distance));
		assertEquals(today + text(R.string.txt_today), shown(report, R.id.button_date));
		// Next day on today stays on today.
		click(report, R.id.btn_after);
		assertEquals(today + text(R.string.txt_today), shown(report, R.id.button_date));
		click(report, R.id.btn_before);
		assertEquals(CalendarViewTest.day(-1), shown(report, R.id.button_date));
		// The day before has no report: every value shows "-" and the no-report toast appears.
		await(report, R.id.txt_time, "-");
		assertEquals("-", shown(report, R.id.txt_accel_times));
		assertEquals(text(R.string.toast_no_day_report), lastToast());
		// Clears the earlier toast so the wait below sees the one caused by refresh.
		ShadowToast.reset();
		click(report, R.id.btn_refresh);
		waitUntil(() -> text(R.string.toast_no_day_report).equals(lastToast()));
		click(report, R.id.button_date);
		Intent picker = awaitStarted(CalendarView.class);
		// receiveResult hands back the picker's result with today's date, which brings today's
		// values back.
		shadowOf(report).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("Date", today));
		await(report, R.id.txt_time, "1h25m");
		assertEquals(today + text(R.string.txt_today), shown(report, R.id.button_date));
	}

	@Test
	public void monthReportStepsByMonth() {
		MonthReport report = open(MonthReport.class, 1);
		String month = CalendarViewTest.month(0, "yyyy/MM");
		await(report, R.id.report_time_text, "31h10m");
		assertEquals("1204.5 KM", shown(report, R.id.report_distance_text));
		click(report, R.id.shift_month);
		// shift_month on the current month stays there. From the previous month it jumps back to
		// the current one.
		assertEquals(month, shown(report, R.id.month));
		click(report, R.id.prev_month);
		assertEquals(CalendarViewTest.month(-1, "yyyy/MM"), shown(report, R.id.month));
		await(report, R.id.report_time_text, "-");
		assertEquals(text(R.string.toast_no_month_report), lastToast());
		click(report, R.id.shift_month);
		assertEquals(month, shown(report, R.id.month));
		await(report, R.id.report_time_text, "31h10m");
	}

	@Test
	public void travelReportListsAndExpandsTrips() {
		TravelReport report = open(TravelReport.class, 1);
		ListView list = (ListView) report.findViewById(R.id.travelListView);
		// Two trips are drawn. A row's detail stays hidden until its head is clicked.
		waitUntil(() -> list.getChildCount() == 2);
		View row = list.getChildAt(0);
		assertEquals("08:05:00", ((TextView) row.findViewById(R.id.tr_timespan)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.tr_detail).getVisibility());
		row.findViewById(R.id.tr_head).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.tr_detail).getVisibility());
		// A day whose second trip lacks a field leaves the shown trips as they are.
		click(report, R.id.dateBtn);
		shadowOf(report).receiveResult(awaitStarted(CalendarView.class), Activity.RESULT_OK, new Intent().putExtra("Date", "2024/05/01"));
		int[] steps = {0};
		// Idles for 26 polls, then checks that the adapter still holds the earlier 2 trips.
		waitUntil(() -> ++steps[0] > 25);
		assertEquals(2, list.getAdapter().getCount());
		click(report, R.id.btn_PreDate);
		// The day before 2024/05/01 has no trips: the list empties and the warning toast shows.
		waitUntil(() -> list.getAdapter().getCount() == 0);
		assertEquals(text(R.string.report_no_data_warning), lastToast());
	}

	@Test
	public void reportsSendAWesternHalfHourZone() {
		TimeZone zone = TimeZone.getDefault();
		// America/St_Johns has a negative half-hour offset. The default zone is restored in
		// finally.
		TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
		try {
			await(open(DayReport.class, 1), R.id.txt_time, "1h25m");
			// The one Intent is re-targeted with setClass, so each screen gets DeviceID 1.
			Intent device = new Intent().putExtra("DeviceID", 1);
			await(start(MonthReport.class, device.setClass(RuntimeEnvironment.getApplication(), MonthReport.class)),
					R.id.report_time_text, "31h10m");
			ListView list = start(TravelReport.class, device.setClass(RuntimeEnvironment.getApplication(), TravelReport.class))
					.findViewById(R.id.travelListView);
			waitUntil(() -> list.getAdapter().getCount() == 2);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
