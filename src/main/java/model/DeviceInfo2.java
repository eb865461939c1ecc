/*
 * Plain mutable bean for a device's latest fix: position, course, speed and status text. Unlike
 * DeviceInfo it is not backed by ContentValues and is not stored in SQLite. DeviceStatusParser
 * rewrites course in place from degrees to a direction word, so what course holds depends on
 * whether parse has already run.
 */
package model;

/** A device's latest position and status from GetLocation. */
public class DeviceInfo2 {

	private int deviceID;
	/**
	 * Speed, status and times stay as received strings; nothing here parses them.
	 */
	private String deviceName, deviceUtcDate, course, speed, carNowStatus, status, carStopTime, address;
	/**
	 * Two coordinate pairs are kept, latitude/longitude and oLat/oLng; this class does not convert
	 * between them.
	 */
	private double latitude, longitude, oLat, oLng;

	public int getDeviceID() { return deviceID; }
	public void setDeviceID(int deviceID) { this.deviceID = deviceID; }
	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
	public String getDeviceUtcDate() { return deviceUtcDate; }
	public void setDeviceUtcDate(String deviceUtcDate) { this.deviceUtcDate = deviceUtcDate; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public double getOLat() { return oLat; }
	public void setOLat(double oLat) { this.oLat = oLat; }
	public double getOLng() { return oLng; }
	public void setOLng(double oLng) { this.oLng = oLng; }
	/**
	 * Holds numeric degrees as text or, after DeviceStatusParser.parse, one of its direction
	 * words.
	 */
	public String getCourse() { return course; }
	public void setCourse(String course) { this.course = course; }
	public String getSpeed() { return speed; }
	public void setSpeed(String speed) { this.speed = speed; }
	public String getCarNowStatus() { return carNowStatus; }
	public void setCarNowStatus(String carNowStatus) { this.carNowStatus = carNowStatus; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getCarStopTime() { return carStopTime; }
	public void setCarStopTime(String carStopTime) { this.carStopTime = carStopTime; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
}
