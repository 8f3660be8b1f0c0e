/*
 * Plain mutable record filled while rows are read. Nothing here checks that startData, nbRecord or
 * the map agree with the file, so whoever fills them must keep them consistent.
 */
package fr.lorlerex.seadatanet.odv.input.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A station of an ODV file: the line number of its first data row, its number of data rows, its
 * metadata and, per parameter unique name, whether any of its rows holds a value.
 */
public class Station {
	private int startData;
	private int nbRecord;
	private String stationName;
	private String localCDIId;
	/**
	 * Boxed; null until set.
	 */
	private Integer edmoCode;
	/**
	 * Keyed by parameter unique name; get on a key that was never put returns null, not false. The
	 * setter replaces the whole map.
	 */
	private Map<String, Boolean> hasNonDefaultValues = new HashMap<String, Boolean>();

	public int getStartData() {
		return startData;
	}

	public void setStartData(int startData) {
		this.startData = startData;
	}

	public int getNbRecord() {
		return nbRecord;
	}

	public void setNbRecord(int nbRecord) {
		this.nbRecord = nbRecord;
	}

	/**
	 * Counts one more data row.
	 */
	public void incRecord() {
		// Counts from 0 unless setNbRecord gave a starting value.
		nbRecord++;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getLocalCDIId() {
		return localCDIId;
	}

	public void setLocalCDIId(String localCDIId) {
		this.localCDIId = localCDIId;
	}

	public Integer getEdmoCode() {
		return edmoCode;
	}

	public void setEdmoCode(Integer edmoCode) {
		this.edmoCode = edmoCode;
	}

	public Map<String, Boolean> getHasNonDefaultValues() {
		return hasNonDefaultValues;
	}

	public void setHasNonDefaultValues(Map<String, Boolean> hasNonDefaultValues) {
		this.hasNonDefaultValues = hasNonDefaultValues;
	}
}
