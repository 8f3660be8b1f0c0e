/*
 * Turns off per-row coordinate parsing, so rows read without metadata return only parameter
 * values.
 */
package fr.lorlerex.seadatanet.odv.input;

/**
 * Values parser for profiles: position, time and bottom depth belong to the station, so they are
 * read only with the other metadata.
 */
public class ProfileValuesParser extends ValuesParser {

	@Override
	protected boolean hasRecordCoordinates() {
		return false;
	}
}
