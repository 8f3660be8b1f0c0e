/*
 * Stateless static helpers that convert between chronological Julian days, epoch milliseconds and
 * formatted text. Each call builds its own SimpleDateFormat, so no formatter is shared between
 * calls. The UTC methods set GMT on the formatter. getLocaleDateAsString and
 * parseDateWithISOPattern keep the JVM default zone; the latter relies on the offset that the XXX
 * patterns read.
 */
package fr.lorlerex.sismer_tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date conversions: chronological Julian days, UTC and local formatting, ISO-8601 checks.
 */
public class DateTools {
	public static final TimeZone TIMEZONE_GMT = TimeZone.getTimeZone("GMT");

	/** Chronological Julian day of 1970-01-01T00:00:00Z. */
	private static final double CJD_EPOCH = 2440588.0;
	/**
	 * Days and milliseconds are linked by a fixed 86400000 ms per day.
	 */
	private static final double MS_PER_DAY = 86400000.0;

	/**
	 * The ISO-8601 forms accepted in global attributes (with a time zone designator, Z or +hh:mm).
	 */
	public enum EnumDateTimeIsoPattern {
		YEAR_MONTH_DAY_HOUR_MIN_SEC_TIMEZONE("yyyy-MM-dd'T'HH:mm:ssXXX"),
		YEAR_MONTH_DAY_HOUR_MIN_TIMEZONE("yyyy-MM-dd'T'HH:mmXXX");

		private final String pattern;

		EnumDateTimeIsoPattern(String pattern) {
			this.pattern = pattern;
		}

		public String getPattern() {
			return pattern;
		}
	}

	/**
	 * Parses the whole value with the pattern, leniency off.
	 * 
	 * @throws SismerToolsException if the value does not match the pattern
	 */
	public static Date parseDateWithISOPattern(String value, String pattern) throws SismerToolsException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		java.text.ParsePosition position = new java.text.ParsePosition(0);
		Date date = value == null ? null : format.parse(value, position);
		// The index check rejects any text the pattern left unread, such as a valid date followed
		// by a space. A null value is rejected before its length is read.
		if (date == null || position.getIndex() != value.length()) {
			throw new SismerToolsException("date " + value + " does not match the pattern " + pattern);
		}
		return date;
	}

	/**
	 * Chronological Julian days (days since -4713-01-01T00:00:00Z) to UTC milliseconds.
	 */
	public static long julianChronologicalToLongUTC(double julianDays) {
		// Rounded to the nearest millisecond: 2440588.5 gives 43200000, noon of the epoch day.
		return Math.round((julianDays - CJD_EPOCH) * MS_PER_DAY);
	}

	/**
	 * UTC milliseconds to chronological Julian days.
	 */
	public static double longUTCToJulianChronological(long millis) {
		// The inverse of the above, up to rounding: 86400000 ms gives 2440589.0.
		return millis / MS_PER_DAY + CJD_EPOCH;
	}

	public static String getUTCLongAsString(long millis, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TIMEZONE_GMT);
		return format.format(new Date(millis));
	}

	public static String getLocaleDateAsString(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses a date written in UTC.
	 * 
	 * @throws ParseException if the value does not match the pattern
	 */
	public static long getUTCDateStringAsLong(String value, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TIMEZONE_GMT);
		format.setLenient(false);
		// DateFormat.parse(String) may stop before the end of the text, so text left after a match
		// is not rejected here.
		return format.parse(value).getTime();
	}
}
