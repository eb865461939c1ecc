/*
 * Rewrites a DeviceInfo2's course in place, from a numeric degree string to one of eight compass
 * words.
 */
package data;

import model.DeviceInfo2;

/** Turns a course in degrees into the direction words the device screen compares. */
public class DeviceStatusParser {

	private static final String[] DIRECTIONS = {"due north", "northeast", "due east", "southeast", "due south",
			"southwest", "due west", "northwest"};

	/** Each word covers 45 degrees centred on its direction; a course already in words stays. */
	public void parse(DeviceInfo2 device) {
		double degrees;
		try {
			// A null course throws NullPointerException, which is not caught here.
			degrees = Double.parseDouble(device.getCourse());
		} catch (NumberFormatException e) {
			return;
		}
		// Normalises into 0–360 first so negative courses work, then shifts by 22.5 to centre each
		// word. Example: 350 → 372.5/45 = 8.27 → 8 % 8 = 0, "due north".
		int sector = (int) Math.floor(((degrees % 360 + 360) % 360 + 22.5) / 45) % 8;
		device.setCourse(DIRECTIONS[sector]);
	}
}
