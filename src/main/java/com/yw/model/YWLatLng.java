/*
 * Mutable latitude/longitude pair with public fields; the no-argument constructor leaves both at
 * 0.
 */
package com.yw.model;

/** A map point. */
public class YWLatLng {

	public double latitude, longitude;

	public YWLatLng() {
	}

	public YWLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
