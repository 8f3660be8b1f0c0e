/*
 * Stateless parser of degree-and-minute coordinates, with one static method.
 */
package fr.lorlerex.sismer_tools;

/**
 * Coordinate conversions.
 */
public class CoordinateTools {

	/**
	 * Converts a MEDATLAS latitude or longitude field, degrees then decimal minutes, to decimal degrees:
	 * "N43 12.30", "W005 30.00", or with a sign instead of the hemisphere letter ("-05 30.00").
	 * 
	 * @throws NumberFormatException if the field is not of that form
	 */
	public static Double degMinDecToDegDec(String value) {
		String text = value.trim();
		int sign = 1;
		// An empty field gets a blank marker so that charAt cannot fail; the field then splits
		// into one part and is rejected.
		char first = text.isEmpty() ? ' ' : Character.toUpperCase(text.charAt(0));
		if (first == 'S' || first == 'W' || first == '-') {
			sign = -1;
		}
		// Only one leading letter or sign is removed, and lower-case letters count too, since
		// first was upper-cased.
		if ("NSEW+-".indexOf(first) >= 0) {
			text = text.substring(1).trim();
		}
		String[] parts = text.split("\\s+");
		if (parts.length != 2) {
			throw new NumberFormatException("invalid coordinate, degrees and decimal minutes expected: " + value);
		}
		// Degrees must be an integer: "W005 30.00" gives -(5 + 30/60) = -5.5, and "N43 12.30"
		// gives 43.205.
		double degrees = Integer.parseInt(parts[0]);
		double minutes = Double.parseDouble(parts[1]);
		// "N43 60.00" throws, since the minutes must be at least 0 and below 60.
		if (minutes < 0 || minutes >= 60) {
			throw new NumberFormatException("invalid minutes in coordinate: " + value);
		}
		return sign * (degrees + minutes / 60.0);
	}
}
