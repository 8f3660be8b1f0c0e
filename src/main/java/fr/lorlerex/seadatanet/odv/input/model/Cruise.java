/*
 * Keeps one cruise's stations and date bounds as plain mutable state. The station list is created
 * once and has no setter, so stations are added through the list that getStations returns.
 */
package fr.lorlerex.seadatanet.odv.input.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A cruise of an ODV file: its stations in file order and the first and last dates seen (ms since
 * the epoch, null until a date is read).
 */
public class Cruise {
	private String cruiseName;
	private List<Station> stations = new ArrayList<Station>();
	/**
	 * Boxed so that null can mean that no date has been read yet.
	 */
	private Long startDate;
	private Long endDate;

	public String getCruiseName() {
		return cruiseName;
	}

	public void setCruiseName(String cruiseName) {
		this.cruiseName = cruiseName;
	}

	/**
	 * @return the live list of stations
	 */
	public List<Station> getStations() {
		return stations;
	}

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}
}
