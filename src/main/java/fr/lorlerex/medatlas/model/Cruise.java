package fr.lorlerex.medatlas.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A MEDATLAS cruise: the header values the reader keeps, its data types and its stations in file
 * order.
 */
public class Cruise {

	private String reference;
	private String shipcode;
	/**
	 * Starts as "" rather than null, so getComment returns null only if null is set explicitly.
	 */
	private String comment = "";
	private final List<DataType> dataTypes = new ArrayList<>();
	private final List<Station> stationList = new ArrayList<>();

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getShipcode() {
		return shipcode;
	}

	public void setShipcode(String shipcode) {
		this.shipcode = shipcode;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<DataType> getDataTypes() {
		return dataTypes;
	}

	/**
	 * A null data type (a line that failed its check) is not added.
	 */
	public void addDataType(DataType dataType) {
		if (dataType != null) {
			dataTypes.add(dataType);
		}
	}

	/** The live list: station k of the file is at index k-1. */
	public List<Station> getStationList() {
		return stationList;
	}

	/**
	 * Stations are appended in call order; this order is the one getStationList's index rule
	 * depends on.
	 */
	public void addStation(Station station) {
		stationList.add(station);
	}
}
