/*
 * Per-station record filled in while the reader parses a MEDATLAS station. It holds the station's
 * file positions, its header counts, identifiers and histories, its parameters by data column with
 * an index by P09 code, the ADDITIONAL INFORMATION values, and a running count of data lines.
 * addParameter is the only method that keeps the two parameter maps in agreement: it assigns
 * columns 0, 1, 2 and so on in call order, so parameters must be added in header order. Comparing
 * getNbRecords with getNbRecordsReal shows whether RECORD LINES matches the data lines actually
 * found.
 */
package fr.lorlerex.medatlas.model;

import fr.lorlerex.medatlas.input.MedatlasValidator;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A MEDATLAS station: where its header and data start in the file, the header values the reader
 * keeps, its parameters in column order, and the counts of its data lines.
 */
public class Station {

	/**
	 * Combined with StationHandler's relative counter, this gives the absolute line of any header
	 * line for messages.
	 */
	private int startPosition;
	/**
	 * -1 means the data part has not been reached yet; any real line number is 1 or more.
	 */
	private int startDataposition = -1;
	private int nbParams;
	private int nbRecords;
	/**
	 * Starts at 0 and only ever grows; nothing resets it, so counting the same station twice
	 * doubles it.
	 */
	private int nbRecordsReal = 0;
	private String number;
	private String dataType;
	/**
	 * Stays null until the kind of station is set.
	 */
	private MedatlasValidator.InputType inputType;
	private String localcdiId;
	private String edmoCode;
	/**
	 * Starts as "" like comment, so both getters return null only if null is set explicitly.
	 */
	private String dmHistory = "";
	private String comment = "";
	/**
	 * Null until set.
	 */
	private String surfaceSamples;
	/**
	 * Final and returned live; references are appended in call order.
	 */
	private final List<SdnXLinkReference> sdnXLinkReferences = new ArrayList<>();

	/** 0-based data column to parameter, in column order. */
	private final Map<Integer, MedatlasParameter> parametersMap = new TreeMap<>();
	/** P09 code to the column of its first parameter. */
	private final Map<String, Integer> parametersIndexesByP09 = new HashMap<>();
	/**
	 * Set separately from addParameter, so it stays null unless a caller sets it.
	 */
	private MedatlasParameter zReference;

	// ADDITIONAL INFORMATION
	private boolean eDateUnknown;
	private boolean eTimeUnknown;
	/**
	 * Defaults to 0, which is itself a valid millisecond value, so this field alone cannot show
	 * that no date was set.
	 */
	private long eDateTime;
	private char eDateTimeQC;
	private Double eLatitude;
	private char eLatitudeQC;
	private Double eLongitude;
	private char eLongitudeQC;
	private Integer eDepth;
	private char eDepthQC;
	/**
	 * Holds the value and its QC flag together, unlike the other additional fields, which keep the
	 * QC in a separate char.
	 */
	private Value sensorDepth;
	private Value distanceToBottom;
	private Integer duration;
	private char durationQC;
	private Integer samplingRate;
	private Double magneticDeclination;

	/** 0-based file line of the header's first line. */
	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	/** 1-based file line of the first data line, -1 until it is found. */
	public int getStartDataposition() {
		return startDataposition;
	}

	public void setStartDataposition(int startDataposition) {
		this.startDataposition = startDataposition;
	}

	/** NB PARAMETERS as written. */
	public int getNbParams() {
		return nbParams;
	}

	public void setNbParams(int nbParams) {
		this.nbParams = nbParams;
	}

	/** RECORD LINES as written. */
	public int getNbRecords() {
		return nbRecords;
	}

	public void setNbRecords(int nbRecords) {
		this.nbRecords = nbRecords;
	}

	/** Data lines counted so far. */
	public int getNbRecordsReal() {
		return nbRecordsReal;
	}

	public void incrementRealDataLinesNb() {
		// Called once per data line counted.
		nbRecordsReal++;
	}

	/** The station number of the reference, without leading zeros. */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public MedatlasValidator.InputType getInputType() {
		return inputType;
	}

	public void setInputType(MedatlasValidator.InputType inputType) {
		this.inputType = inputType;
	}

	/**
	 * Puts the parameter at the next column; its P09 code keeps the column of its first occurrence.
	 */
	public void addParameter(MedatlasParameter parameter) {
		// The next column is the current size, and since nothing removes entries the keys are
		// always 0 to size-1. For example, adding TEMP, PSAL and TEMP gives columns 0, 1 and 2.
		int index = parametersMap.size();
		parametersMap.put(index, parameter);
		// putIfAbsent keeps the first column for a repeated code, so in the example above TEMP's
		// P09 index stays 0 and getParamFromP09 returns the first TEMP.
		parametersIndexesByP09.putIfAbsent(parameter.getCode(), index);
	}

	/**
	 * The TreeMap iterates in ascending column order; the map is live.
	 */
	public Map<Integer, MedatlasParameter> getParametersMap() {
		return parametersMap;
	}

	/**
	 * Live map: writing to it directly bypasses addParameter and can break its agreement with the
	 * column map.
	 */
	public Map<String, Integer> getParametersIndexesByP09() {
		return parametersIndexesByP09;
	}

	/**
	 * @return the parameter of that P09 code, null when the station has none
	 */
	public MedatlasParameter getParamFromP09(String p09) {
		Integer index = parametersIndexesByP09.get(p09);
		// A code that is not in the index gives null without touching the column map.
		return index == null ? null : parametersMap.get(index);
	}

	/** The vertical reference parameter of a profile. */
	public MedatlasParameter getZReference() {
		return zReference;
	}

	public void setZReference(MedatlasParameter zReference) {
		this.zReference = zReference;
	}

	public String getLocalcdiId() {
		return localcdiId;
	}

	public void setLocalcdiId(String localcdiId) {
		this.localcdiId = localcdiId;
	}

	public String getEdmoCode() {
		return edmoCode;
	}

	public void setEdmoCode(String edmoCode) {
		this.edmoCode = edmoCode;
	}

	/** The DM HISTORY lines joined with the line separator, "" when empty. */
	public String getDmHistory() {
		return dmHistory;
	}

	public void setDmHistory(String dmHistory) {
		this.dmHistory = dmHistory;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getSurfaceSamples() {
		return surfaceSamples;
	}

	public void setSurfaceSamples(String surfaceSamples) {
		this.surfaceSamples = surfaceSamples;
	}

	public List<SdnXLinkReference> getSdnXLinkReferences() {
		return sdnXLinkReferences;
	}

	public void addSdnXLinkReference(SdnXLinkReference reference) {
		sdnXLinkReferences.add(reference);
	}

	public boolean iseDateUnknown() {
		return eDateUnknown;
	}

	public void seteDateUnknown(boolean eDateUnknown) {
		this.eDateUnknown = eDateUnknown;
	}

	public boolean iseTimeUnknown() {
		return eTimeUnknown;
	}

	public void seteTimeUnknown(boolean eTimeUnknown) {
		this.eTimeUnknown = eTimeUnknown;
	}

	/** UTC milliseconds of the ADDITIONAL INFORMATION date and time. */
	public long getEDateTime() {
		return eDateTime;
	}

	public void setEDateTime(long eDateTime) {
		this.eDateTime = eDateTime;
	}

	public char getEDateTimeQC() {
		return eDateTimeQC;
	}

	public void setEDateTimeQC(char eDateTimeQC) {
		this.eDateTimeQC = eDateTimeQC;
	}

	public Double getELatitude() {
		return eLatitude;
	}

	public void setELatitude(Double eLatitude) {
		this.eLatitude = eLatitude;
	}

	public char getELatitudeQC() {
		return eLatitudeQC;
	}

	public void setELatitudeQC(char eLatitudeQC) {
		this.eLatitudeQC = eLatitudeQC;
	}

	public Double getELongitude() {
		return eLongitude;
	}

	public void setELongitude(Double eLongitude) {
		this.eLongitude = eLongitude;
	}

	public char getELongitudeQC() {
		return eLongitudeQC;
	}

	public void setELongitudeQC(char eLongitudeQC) {
		this.eLongitudeQC = eLongitudeQC;
	}

	public Integer getEDepth() {
		return eDepth;
	}

	public void setEDepth(Integer eDepth) {
		this.eDepth = eDepth;
	}

	public char getEDepthQC() {
		return eDepthQC;
	}

	public void setEDepthQC(char eDepthQC) {
		this.eDepthQC = eDepthQC;
	}

	public Value getSensorDepth() {
		return sensorDepth;
	}

	public void setSensorDepth(Value sensorDepth) {
		this.sensorDepth = sensorDepth;
	}

	/** The value is NaN when not given. */
	public Value getDistanceToBottom() {
		return distanceToBottom;
	}

	public void setDistanceToBottom(Value distanceToBottom) {
		this.distanceToBottom = distanceToBottom;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public char getDurationQC() {
		return durationQC;
	}

	public void setDurationQC(char durationQC) {
		this.durationQC = durationQC;
	}

	public Integer getSamplingRate() {
		return samplingRate;
	}

	public void setSamplingRate(Integer samplingRate) {
		this.samplingRate = samplingRate;
	}

	public Double getMagneticDeclination() {
		return magneticDeclination;
	}

	public void setMagneticDeclination(Double magneticDeclination) {
		this.magneticDeclination = magneticDeclination;
	}
}
