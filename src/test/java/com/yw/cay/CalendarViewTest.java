/*
 * Drives the CalendarView activity through its month title, paging buttons and day cells, which
 * are tagged with yyyy/MM/dd dates. Helpers build expected dates relative to today. The "limit"
 * extra given on opening bounds how far ahead a day may be picked. A valid tap finishes with that
 * date in the "Date" extra.
 */
package com.yw.cay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

public class CalendarViewTest extends AppTestBase {

	static String day(int shift) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, shift);
		return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
	}

	/** The month shift months away in the given pattern (with "dd" its first day, a cell's tag). */
	static String month(int shift, String pattern) {
		Calendar c = Calendar.getInstance();
		// Day 1 is set first so that a "dd" pattern yields the month's first day, the tag of that
		// cell.
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, shift);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	static String month(int shift) {
		return month(shift, "yyyy/M");
	}

	static CalendarView open(int limit) {
		return start(CalendarView.class, new Intent(RuntimeEnvironment.getApplication(), CalendarView.class).putExtra("limit", limit));
	}

	/** The month title; the first one shown ends in "/", the paged ones do not. */
	static String title(Activity activity) {
		// The trailing slash is stripped so first and paged titles compare alike.
		return ((TextView) activity.findViewById(R.id.popupwindow_calendar_month)).getText().toString().replaceAll("/$", "");
	}

	static void tapDay(Activity activity, String date) {
		activity.findViewById(R.id.calendar).findViewWithTag(date).performClick();
	}

	@Test
	public void pagesMonthsAndReturnsTheTappedDay() {
		CalendarView calendar = open(0);
		assertEquals(month(0), title(calendar));
		click(calendar, R.id.calendarLeft);
		assertEquals(month(-1), title(calendar));
		click(calendar, R.id.calendarRight);
		click(calendar, R.id.calendarRight);
		assertEquals(month(1), title(calendar));
		click(calendar, R.id.reset);
		assertEquals(month(0), title(calendar));
		// Tapping a day of the next month pages to it instead of returning it.
		tapDay(calendar, month(1, "yyyy/MM/dd"));
		assertEquals(month(1), title(calendar));
		assertFalse(calendar.isFinishing());
		click(calendar, R.id.reset);
		// Today, after reset, is accepted: the activity finishes with RESULT_OK.
		tapDay(calendar, day(0));
		assertTrue(calendar.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(calendar).getResultCode());
		assertEquals(day(0), shadowOf(calendar).getResultIntent().getStringExtra("Date"));
	}

	@Test
	public void maxDayRefusesLaterDays() {
		CalendarView calendar = open(1);
		// With limit 1, a day two ahead is refused, with no finish and no paging.
		tapDay(calendar, day(2));
		assertFalse(calendar.isFinishing());
		assertEquals(month(0), title(calendar));
		tapDay(calendar, day(0));
		assertTrue(calendar.isFinishing());
		assertEquals(day(0), shadowOf(calendar).getResultIntent().getStringExtra("Date"));
	}
}
