/*
 * Thin wrapper over the device table: insert replaces any row with the same DeviceId, clear
 * empties it, and lookups map rows back to DeviceInfo.
 */
package store;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import model.DeviceInfo;

/** The devices the login stored, kept in SQLite. */
public class DeviceStore {

	public void insert(DeviceInfo device) {
		Database.get().insertWithOnConflict("device", null, device.values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void clear() {
		Database.get().delete("device", null, null);
	}

	/** An empty DeviceInfo when the device is not stored. */
	public DeviceInfo getDeviceInfo(int deviceId) {
		List<DeviceInfo> rows = Database.query(DeviceInfo.class, "SELECT * FROM device WHERE DeviceId = ?",
				String.valueOf(deviceId));
		return rows.isEmpty() ? new DeviceInfo() : rows.get(0);
	}

	public List<DeviceInfo> getAll() {
		// DeviceId INTEGER PRIMARY KEY aliases rowid, so this returns devices ordered by DeviceId.
		return Database.query(DeviceInfo.class, "SELECT * FROM device ORDER BY rowid");
	}
}
