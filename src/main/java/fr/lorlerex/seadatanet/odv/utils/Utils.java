/*
 * Static helpers only; the private constructor prevents instances.
 */
package fr.lorlerex.seadatanet.odv.utils;

import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.sismer_tools.DateTools;

/**
 * Conversions between the values read from an ODV file and the values written to CF-point.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Turns a date value in milliseconds since the epoch (UTC) into a chronological Julian day
	 * value, as the CF TIME variable holds it. The quality byte is kept; an empty value stays
	 * empty.
	 * 
	 * @param value
	 *            value holding a Long date, or null
	 * @return a new value holding a Double, or null when the value is empty
	 */
	public static Value valueLongDateToValueJulianDate(Value value) {
		Object julian = null;
		if (value.getValue() != null) {
			// The cast needs a Long, or it throws ClassCastException. 0 ms gives 2440588.0, and
			// 43200000 ms gives 2440588.5.
			julian = DateTools.longUTCToJulianChronological((Long) value.getValue());
		}
		// A new Value is built on every call, so the input is left unchanged.
		return new Value(julian, value.getQualityValue());
	}
}
