/*
 * SQLiteOpenHelper singleton for cay.db at version 1, creating the device and user tables from the
 * models' COLUMNS plus Record's shared columns. get returns the writable database and rebuilds the
 * helper if App.getInstance has changed. query maps each cursor row into a new record by
 * reflection, so record types need a public no-argument constructor.
 */
package store;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.yw.utils.App;

import java.util.ArrayList;
import java.util.List;

import model.DeviceInfo;
import model.Record;
import model.User;

/** The app's SQLite file with the device and user tables. */
class Database extends SQLiteOpenHelper {

	private static Database instance;

	static synchronized SQLiteDatabase get() {
		// Compared with the current App so a new Application instance gets a helper bound to it.
		if (instance == null || instance.context != App.getInstance()) {
			instance = new Database();
		}
		return instance.getWritableDatabase();
	}

	private final App context = App.getInstance();

	private Database() {
		// onUpgrade does nothing, so a schema change reaches only newly created files.
		super(App.getInstance(), "cay.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE device (" + TextUtils.join(",", DeviceInfo.COLUMNS) + ","
				+ TextUtils.join(",", Record.COLUMNS) + ")");
		db.execSQL("CREATE TABLE user (" + TextUtils.join(",", User.COLUMNS) + ","
				+ TextUtils.join(",", Record.COLUMNS) + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Reads each row of the query into a new record of the given type. */
	static <T extends Record> List<T> query(Class<T> type, String sql, String... args) {
		List<T> rows = new ArrayList<T>();
		Cursor cursor = get().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				// newInstance needs an accessible no-argument constructor; a failure becomes
				// IllegalStateException.
				T row = type.newInstance();
				DatabaseUtils.cursorRowToContentValues(cursor, row.values);
				rows.add(row);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			// Closed in finally so a failure mid-read does not leak the cursor.
			cursor.close();
		}
		return rows;
	}
}
