/*
 * Turns off per-row coordinate parsing, as the profile parser does, so rows read without metadata
 * yield only parameter values.
 */
package fr.lorlerex.seadatanet.odv.input;

/**
 * Values parser for time series: the time of each record is the primary column; position and
 * bottom depth belong to the station, so they are read only with the other metadata.
 */
public class TimeSeriesValuesParser extends ValuesParser {

	@Override
	protected boolean hasRecordCoordinates() {
		return false;
	}
}
