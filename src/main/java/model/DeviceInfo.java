/*
 * Device row backed by Record's ContentValues, so every getter and setter reads or writes a column
 * by name and the map can be inserted into the device table directly. Some getters are named for
 * their meaning rather than the column, such as getName for DeviceName and getModelId for Model.
 */
package model;

/** A tracked device as the login stored it. */
public class DeviceInfo extends Record {

	/**
	 * Column definitions for CREATE TABLE; the name before any space must match the keys the
	 * setters use, and entries without a type get SQLite's default affinity.
	 */
	public static final String[] COLUMNS = {"DeviceId INTEGER PRIMARY KEY", "DeviceName", "SerialNumber",
			"CarNum", "HireExpireDate", "ModelName", "Model INTEGER", "ShowDW INTEGER", "PhoneNum",
			"CarUserName", "CarNowStatus"};

	/**
	 * Returns 0 when the column is missing, as for the empty DeviceInfo that DeviceStore returns.
	 */
	public int getDeviceId() { return number("DeviceId"); }
	public void setDeviceId(int value) { values.put("DeviceId", value); }
	public String getName() { return text("DeviceName"); }
	public void setDeviceName(String value) { values.put("DeviceName", value); }
	public void setSerialNumber(String value) { values.put("SerialNumber", value); }
	public void setCarNum(String value) { values.put("CarNum", value); }
	public void setHireExpireDate(String value) { values.put("HireExpireDate", value); }
	public void setModelName(String value) { values.put("ModelName", value); }
	public int getModelId() { return number("Model"); }
	public void setModel(int value) { values.put("Model", value); }
	/** ShowDW: 1 when the device takes the locate ("CR") command. */
	public int getCommandFlag() { return number("ShowDW"); }
	public void setShowDW(int value) { values.put("ShowDW", value); }
	public void setPhoneNum(String value) { values.put("PhoneNum", value); }
	public void setCarUserName(String value) { values.put("CarUserName", value); }
	public String getCarNowStatus() { return text("CarNowStatus"); }
	public void setCarNowStatus(String value) { values.put("CarNowStatus", value); }
}
