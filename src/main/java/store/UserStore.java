/*
 * Thin wrapper over the user table keyed by UserID: insert replaces, update overwrites only the
 * columns present in the given values, and getUser maps a row back or returns an empty User.
 */
package store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import model.User;

/** The logged-in user and the users of its list, kept in SQLite. */
public class UserStore {

	public void insert(User user) {
		Database.get().insertWithOnConflict("user", null, user.values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void clear() {
		Database.get().delete("user", null, null);
	}

	/** Writes the values the user holds over the stored user's. */
	public void update(int userId, User user) {
		update(userId, user.values);
	}

	public void update(int userId, ContentValues values) {
		// If no user has that id, nothing changes and no row is inserted.
		Database.get().update("user", values, "UserID = ?", new String[]{String.valueOf(userId)});
	}

	/** An empty User when the user is not stored. */
	public User getUser(int userId) {
		List<User> rows = Database.query(User.class, "SELECT * FROM user WHERE UserID = ?", String.valueOf(userId));
		return rows.isEmpty() ? new User() : rows.get(0);
	}
}
