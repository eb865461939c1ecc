/*
 * Base for stored rows: every value lives in one public ContentValues keyed by column name, which
 * the stores insert, update and fill from cursors as is. text and number read a column, with
 * number giving 0 for a missing or null value. COLUMNS are the alarm switch and list columns that
 * Database appends to both the device and the user table, so a column added here reaches both
 * tables, though only in a newly created database.
 */
package model;

import android.content.ContentValues;

/** A stored row (a device or a user), kept by column name, with the alarm switches both carry. */
public class Record {

	/**
	 * Only ListFlag is typed INTEGER; the switches are stored as text, matching their String
	 * setters.
	 */
	public static final String[] COLUMNS = {"IsSOS", "IsVibrate", "IsOffLine", "IsLowbat", "IsPowerOff", "IsEnter",
			"IsExit", "IsExpired", "IsOpen", "IsSound", "IsShake", "ParentId", "IsSelected", "CellPhone",
			"ListFlag INTEGER"};

	/**
	 * Public and final: the stores pass it straight to SQLite, and Database.query fills it from
	 * the cursor.
	 */
	public final ContentValues values = new ContentValues();

	protected String text(String column) {
		return values.getAsString(column);
	}

	/**
	 * getAsInteger also converts a numeric string; a value it cannot convert comes back null and
	 * so reads as 0.
	 */
	protected int number(String column) {
		Integer value = values.getAsInteger(column);
		return value == null ? 0 : value;
	}

	public void setIsSOS(String value) { values.put("IsSOS", value); }
	public String getIsVibrate() { return text("IsVibrate"); }
	public void setIsVibrate(String value) { values.put("IsVibrate", value); }
	public void setIsOffLine(String value) { values.put("IsOffLine", value); }
	public void setIsLowbat(String value) { values.put("IsLowbat", value); }
	public void setIsPowerOff(String value) { values.put("IsPowerOff", value); }
	public void setIsEnter(String value) { values.put("IsEnter", value); }
	public void setIsExit(String value) { values.put("IsExit", value); }
	public void setIsExpired(String value) { values.put("IsExpired", value); }
	public String getIsOpen() { return text("IsOpen"); }
	public void setIsOpen(String value) { values.put("IsOpen", value); }
	public String getIsSound() { return text("IsSound"); }
	public void setIsSound(String value) { values.put("IsSound", value); }
	public void setIsShake(String value) { values.put("IsShake", value); }
	public void setParentId(String value) { values.put("ParentId", value); }
	public void setIsSelected(String value) { values.put("IsSelected", value); }
	public String getCellPhone() { return text("CellPhone"); }
	public void setCellPhone(String value) { values.put("CellPhone", value); }
	/** 1 marks an entry that came with the device or user list. */
	public void setListFlag(int value) { values.put("ListFlag", value); }
}
