/*
 * User row on Record's ContentValues storage, stored in the user table keyed by UserID. Getters
 * read columns by name, so the empty User that UserStore returns gives 0 and null values.
 */
package model;

/** A user account; model.UserInfo is the same type under the name the login screens use. */
public class User extends Record {

	/**
	 * UserID is the primary key, so UserStore.insert with CONFLICT_REPLACE overwrites a stored
	 * user with the same id.
	 */
	public static final String[] COLUMNS = {"UserID INTEGER PRIMARY KEY", "UserName", "LoginName", "HeadImg",
			"FirstName", "PrimaryEmail", "Address"};

	public int getUserId() { return number("UserID"); }
	public void setUserId(int value) { values.put("UserID", value); }
	public String getUserName() { return text("UserName"); }
	public void setUserName(String value) { values.put("UserName", value); }
	public void setLoginName(String value) { values.put("LoginName", value); }
	public String getHeadImg() { return text("HeadImg"); }
	public void setHeadImg(String value) { values.put("HeadImg", value); }
	public String getFirstName() { return text("FirstName"); }
	public void setFirstName(String value) { values.put("FirstName", value); }
	public String getPrimaryEmail() { return text("PrimaryEmail"); }
	public void setPrimaryEmail(String value) { values.put("PrimaryEmail", value); }
	public String getAddress() { return text("Address"); }
	public void setAddress(String value) { values.put("Address", value); }
}
