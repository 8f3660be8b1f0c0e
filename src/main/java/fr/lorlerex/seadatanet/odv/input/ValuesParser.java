/*
 * Splits a tab-separated data row and converts each cell according to its column. Metadata cells
 * are converted by their fixed name. Parameter cells are converted by the Parameter's type, P01
 * code and column index, with the flag taken from its quality column. parseValues chooses which
 * metadata cells to include from withMetadata and from hasRecordCoordinates, which subclasses
 * override. Any conversion failure propagates to the caller.
 */
package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.sismer_tools.DateTools;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses an ODV data row into values keyed by metadata column name and by parameter unique name.
 * Dates are Long ms since the epoch (UTC), numbers Double, EDMO code Integer, texts String. An
 * empty cell gives a null value with the quality byte 57 ('9'). This parser keeps the position,
 * time and bottom depth of every row, as trajectories have them per record; the profile and time
 * series parsers keep them only with the other metadata.
 */
public class ValuesParser {

	/** Quality byte of an empty cell ('9', missing value). */
	public static final byte QUALITY_EMPTY = '9';
	/** Quality byte of a value that has no quality flag ('0', no quality control). */
	private static final byte QUALITY_NONE = '0';

	/**
	 * Accepts a date alone or with an hour, then minutes, then seconds, then a 1 to 9 digit
	 * fraction; each part is allowed only if the one before it is present. A Z may follow. Missing
	 * time fields default to zero, and STRICT rejects impossible days such as day 30 of February.
	 */
	private static final DateTimeFormatter ISO_DATE = new DateTimeFormatterBuilder().appendPattern("uuuu-MM-dd")
			.optionalStart().appendLiteral('T').appendPattern("HH").optionalStart().appendPattern(":mm").optionalStart()
			.appendPattern(":ss").optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
			.optionalEnd().optionalEnd().optionalStart().appendLiteral('Z').optionalEnd().optionalEnd()
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
			.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter().withResolverStyle(ResolverStyle.STRICT);

	/**
	 * Parses one data row.
	 * 
	 * @param line
	 *            the tab separated row
	 * @param mapParameters
	 *            the parameters, whose values are always returned
	 * @param withMetadata
	 *            true to return the metadata columns too
	 * @return the values by key
	 * @throws Exception
	 *             when a value does not fit its column (e.g. text in a numeric column)
	 */
	public Map<String, Value> parseValues(String line, Map<Integer, Parameter> mapParameters, boolean withMetadata)
			throws Exception {
		// The -1 limit keeps trailing empty cells, so a row ending in tabs still lines up with the
		// column indexes.
		String[] fields = line.split("\t", -1);
		Map<String, Value> values = new HashMap<String, Value>();
		// With withMetadata false, the base parser still reads time, position and bottom depth on
		// every row, while the profile and time series parsers skip this loop entirely.
		if (withMetadata || hasRecordCoordinates()) {
			for (int i = 0; i < ODVFile.COLUMNS_HEADER.length; i++) {
				String name = ODVFile.COLUMNS_HEADER[i].getName();
				if (withMetadata || isRecordCoordinate(name)) {
					values.put(name, parseMetadata(name, field(fields, i)));
				}
			}
		}
		for (Parameter param : mapParameters.values()) {
			values.put(param.getUniqueName(), parseParameter(param, fields));
		}
		return values;
	}

	/**
	 * @return true when position, time and bottom depth are read on every row
	 */
	protected boolean hasRecordCoordinates() {
		return true;
	}

	private static boolean isRecordCoordinate(String name) {
		return name.equals(ODVFile.DATE_COLUMN) || name.equals("Longitude") || name.equals("Latitude")
				|| name.equals("Bot. Depth");
	}

	private static String field(String[] fields, int index) {
		// A quality column index below zero, or a row shorter than the header, reads as an empty
		// cell.
		if (index < 0 || index >= fields.length) {
			return "";
		}
		return fields[index].trim();
	}

	private static Value parseMetadata(String name, String text) throws Exception {
		if (text.isEmpty()) {
			return new Value(null, QUALITY_EMPTY);
		}
		Object value;
		if (name.equals(ODVFile.DATE_COLUMN)) {
			value = parseIsoDate(text);
		} else if (name.equals("Longitude") || name.equals("Latitude") || name.equals("Bot. Depth")) {
			value = Double.valueOf(text);
		} else if (name.equals("EDMO_code")) {
			value = Integer.valueOf(text);
		} else {
			value = text;
		}
		return new Value(value, QUALITY_NONE);
	}

	private static Value parseParameter(Parameter param, String[] fields) throws Exception {
		String text = field(fields, param.getColumnIndex());
		if (text.isEmpty()) {
			return new Value(null, QUALITY_EMPTY);
		}
		Object value;
		if (param.getParameterType() == Parameter.ParameterType.TEXT) {
			value = text;
		} else if (param.isDate()) {
			// A chronological Julian date column is read as a double and converted by DateTools;
			// other date columns are read as ISO text.
			if (Parameter.P01_CHRONOLOGICAL_JULIAN_DATE.equals(param.getCodeP01())) {
				value = DateTools.julianChronologicalToLongUTC(Double.parseDouble(text));
			} else {
				value = parseIsoDate(text);
			}
		} else {
			try {
				value = Double.valueOf(text);
			} catch (NumberFormatException e) {
				// The exception is rethrown with the cell text and the column name, so the message
				// says which cell failed.
				throw new NumberFormatException(
						"value '" + text + "' of column " + param.getCodeLocal() + " is not a number");
			}
		}
		String quality = field(fields, param.getQualityColumnIndex());
		// The first character of the quality cell becomes the flag byte, so "1" gives 49, while an
		// absent quality column or empty cell gives '0'. Quality is read only when the value cell
		// is not empty.
		return new Value(value, quality.isEmpty() ? QUALITY_NONE : (byte) quality.charAt(0));
	}

	/**
	 * Reads an ISO 8601 date (yyyy-mm-dd, optionally Thh, :mm, :ss, .sss and Z), as UTC.
	 */
	private static Long parseIsoDate(String text) {
		// A trailing Z is accepted but not required; either way the time is taken as UTC and
		// returned in milliseconds.
		return LocalDateTime.parse(text, ISO_DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
	}
}
