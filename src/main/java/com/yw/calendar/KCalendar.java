/*
 * Builds a header of short weekday names and a fixed 6 x 7 grid of TextViews once in the
 * constructor. refresh then rewrites every cell's text, colour, weight, background and tag for the
 * current year and 1-based month. Each cell's tag holds its yyyy/MM/dd date, which the click
 * handler reads and checks against maxDay before telling the listener. Navigation goes through
 * showCalendar, which refreshes the grid and then reports the month.
 */
package com.yw.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Month grid calendar: weekday header and 6 x 7 day cells, Sunday first, with neighbouring months'
 * days greyed.
 */
public class KCalendar extends LinearLayout {
	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);
	}

	public interface OnCalendarDateChangedListener {
		void onDateChanged(int year, int month);
	}

	private final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	/**
	 * Six rows always suffice: a 31-day month starting on Saturday needs 6 leading days plus 31,
	 * which is 37 of the 42 cells.
	 */
	private final TextView[][] cells = new TextView[6][7];
	/**
	 * Colour resource ids keyed by yyyy/MM/dd text; a date missing from the map is drawn
	 * transparent.
	 */
	private final Map<String, Integer> bgColors = new HashMap<String, Integer>();
	private int year, month;
	/**
	 * Compared as text, which works because the fixed zero-padded yyyy/MM/dd pattern makes string
	 * order match date order, so day 09 sorts before day 10.
	 */
	private String maxDay;
	private OnCalendarClickListener clickListener;
	private OnCalendarDateChangedListener dateChangedListener;

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// getShortWeekdays is indexed 1..7 from Sunday, with index 0 empty; hence col + 1 and a
		// Sunday-first header.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		LinearLayout head = new LinearLayout(context);
		for (int col = 0; col < 7; col++)
			head.addView(newCell(names[col + 1]), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		addView(head);
		for (int row = 0; row < 6; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int col = 0; col < 7; col++) {
				final int r = row, c = col;
				TextView cell = newCell("");
				cell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String date = (String) v.getTag();
						// Days after maxDay ignore clicks. r and c are the grid position, not the
						// day of month.
						if (maxDay != null && date.compareTo(maxDay) > 0)
							return;
						if (clickListener != null)
							clickListener.onCalendarClick(r, c, date);
					}
				});
				cells[row][col] = cell;
				line.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			addView(line);
		}
		// goToday fills the grid, so every cell has a date tag before it can be clicked.
		goToday();
	}

	private TextView newCell(String text) {
		TextView cell = new TextView(getContext());
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, 16, 0, 16);
		cell.setText(text);
		return cell;
	}

	public int getCalendarYear() {
		return year;
	}

	public int getCalendarMonth() {
		return month;
	}

	public void showCalendar(int year, int month) {
		this.year = year;
		this.month = month;
		refresh();
		// During the constructor's goToday no listener can be set yet, so the listener only sees
		// later changes.
		if (dateChangedListener != null)
			dateChangedListener.onDateChanged(year, month);
	}

	private void refresh() {
		String today = format.format(new Date());
		Calendar day = Calendar.getInstance();
		// clear drops the time fields so cell dates sit at midnight; set takes the 0-based month.
		day.clear();
		day.set(year, month - 1, 1);
		// Steps back to the Sunday on or before the 1st. With SUNDAY = 1 and a 1st on Wednesday
		// (4), it adds -3; a 1st on Sunday adds 0, so the 1st lands in the first cell.
		day.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 7; col++) {
				TextView cell = cells[row][col];
				String date = format.format(day.getTime());
				cell.setTag(date);
				cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
				// Beyond maxDay, light grey overrides every other rule; otherwise this month's
				// days are black and the neighbouring months' days grey.
				if (maxDay != null && date.compareTo(maxDay) > 0)
					cell.setTextColor(Color.LTGRAY);
				else
					cell.setTextColor(day.get(Calendar.MONTH) == month - 1 ? Color.BLACK : Color.GRAY);
				cell.setTypeface(null, date.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
				Integer bg = bgColors.get(date);
				// The stored value is a colour resource id, resolved through the context.
				cell.setBackgroundColor(bg == null ? Color.TRANSPARENT : getContext().getColor(bg));
				day.add(Calendar.DATE, 1);
			}
		}
	}

	public void lastMonth() {
		if (month == 1)
			showCalendar(year - 1, 12);
		else
			showCalendar(year, month - 1);
	}

	public void nextMonth() {
		if (month == 12)
			showCalendar(year + 1, 1);
		else
			showCalendar(year, month + 1);
	}

	public void goToday() {
		Calendar now = Calendar.getInstance();
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	public void setMaxDay(Date date) {
		maxDay = format.format(date);
		refresh();
	}

	public void setCalendarDayBgColor(String date, int colorRes) {
		bgColors.put(date, colorRes);
		refresh();
	}

	public void removeAllBgColor() {
		bgColors.clear();
		refresh();
	}

	public void setOnCalendarClickListener(OnCalendarClickListener listener) {
		clickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
		dateChangedListener = listener;
	}
}
