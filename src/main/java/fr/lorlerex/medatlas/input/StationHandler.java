/*
 * Tracks the reading position inside one station header, together with two error flags, around the
 * Station it updates. The reader moves the relative counter forward or back as it takes or puts
 * back lines. getAbsoluteStationLine turns that counter into a 1-based file line for messages,
 * using the station's 0-based start position. The counter has no bounds.
 */
package fr.lorlerex.medatlas.input;

import fr.lorlerex.medatlas.model.Station;

/**
 * Walks through the header block of one station: the current line relative to the station's
 * first line, and what the checks found.
 */
public class StationHandler {

	private final Station station;
	private int stationRelativeLineNb = 0;
	private boolean bodcTermError = false;
	private boolean hasError = false;

	/**
	 * @param station the station of the cruise list, updated in place
	 */
	public StationHandler(Station station) {
		this.station = station;
	}

	public Station getStation() {
		return station;
	}

	/** Index of the current line in the station block, 0 for the first line. */
	public int getStationRelativeLineNb() {
		return stationRelativeLineNb;
	}

	public void incrementRelativeNumber() {
		stationRelativeLineNb++;
	}

	public void decrementRelativeNumber() {
		stationRelativeLineNb--;
	}

	/** 1-based file line of the current line. */
	public int getAbsoluteStationLine() {
		return station.getStartPosition() + stationRelativeLineNb + 1;
	}

	public boolean isBodcTermError() {
		return bodcTermError;
	}

	public void setBodcTermError(boolean bodcTermError) {
		this.bodcTermError = bodcTermError;
	}

	public boolean hasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}
}
