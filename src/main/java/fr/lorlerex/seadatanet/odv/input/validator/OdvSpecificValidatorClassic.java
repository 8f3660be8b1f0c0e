/*
 * Supplies the classic format's rules through the hooks it overrides from OdvSpecificValidator.
 * These are a table of the special P01 codes with their required unit and recommended column name,
 * the groups of codes expected among the columns, and the input type for a one-row file, a one-row
 * station and a pair of consecutive rows. The pair detection stores the type passed to it, and
 * later one-row stations reuse that stored type instead of deciding from the primary column alone.
 */
package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.util.HashMap;
import java.util.Map;

/**
 * Validator of the classic ODV SeaDataNet format (profiles, time series and trajectories of
 * physical and chemical data). A vertical coordinate column (depth, pressure or height) is
 * mandatory; time series carry their time as primary column. The primary column is the first
 * data column. The input type is read from two consecutive rows: a position that changes along a
 * station makes a trajectory; else a date primary column makes a time series, and a vertical one a
 * profile unless the time changes (trajectory).
 */
public class OdvSpecificValidatorClassic extends OdvSpecificValidator {

	private static final String[] VERTICAL_P01S = { "ADEPZZ01", "PRESPR01", "AHSFZZ01", "COREDIST" };
	private static final String[] TIME_P01S = { Parameter.P01_ISO8601, Parameter.P01_CHRONOLOGICAL_JULIAN_DATE };

	private final HashMap<String, SpecificParameter> specificParams = new HashMap<String, SpecificParameter>();
	/**
	 * Arrays hash by identity, so only the two constant arrays put in the constructor find entries
	 * in this map.
	 */
	private final HashMap<String[], PARAMETER_REQUIREMENT> expectedParams = new HashMap<String[], PARAMETER_REQUIREMENT>();
	/** The input type the file's rows gave so far, null until known. */
	private InputType detectedInputType;

	/**
	 * @param mySdnModel
	 *            the model of the file, header already read
	 * @param inputFile
	 *            the file, positioned on its first data row
	 * @param format
	 *            the format of the file
	 */
	public OdvSpecificValidatorClassic(SdnModel mySdnModel, ODVFile inputFile, Format format) {
		super(mySdnModel, inputFile, format);
		// Maps each code to the unit it must carry and its recommended name, for example PRESPR01
		// to UPDB and PRES; both depth codes share the name Depth.
		addSpecificParam("ADEPZZ01", "ULAA", "Depth");
		addSpecificParam("PRESPR01", "UPDB", "PRES");
		addSpecificParam("AHSFZZ01", "ULAA", "Height");
		addSpecificParam("COREDIST", "ULAA", "Depth");
		addSpecificParam(Parameter.P01_ISO8601, Parameter.P06_ISO8601, "time_ISO8601");
		addSpecificParam(Parameter.P01_CHRONOLOGICAL_JULIAN_DATE, "UTAA", "Chronological Julian Date");
		// The vertical group is mandatory and the time group conditional.
		expectedParams.put(VERTICAL_P01S, PARAMETER_REQUIREMENT.MAND);
		expectedParams.put(TIME_P01S, PARAMETER_REQUIREMENT.COND);
	}

	/**
	 * A second entry for the same P01 code replaces the first.
	 */
	private void addSpecificParam(String p01, String p06, String local) {
		specificParams.put(p01, new SpecificParameter(p01, p06, local));
	}

	@Override
	protected Parameter getPrimaryParameter() {
		return mySdnModel.getParameters().get(0);
	}

	@Override
	public HashMap<String, SpecificParameter> getSpecificParams() {
		return specificParams;
	}

	@Override
	public HashMap<String[], PARAMETER_REQUIREMENT> getExpectedParams() {
		return expectedParams;
	}

	@Override
	protected InputType getDetect1LineFileInputType() {
		// A single-row file has no pair of rows to compare, so only the primary column decides.
		return getTypeOfPrimary();
	}

	/**
	 * A one-row station keeps the type already detected in the file, if any.
	 */
	@Override
	protected InputType getDetect1LineStationInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) {
		// detectedInputType is set only by the three-argument getDetectInputType, so until a pair
		// of rows has been compared this falls back to the primary column.
		return detectedInputType != null ? detectedInputType : getTypeOfPrimary();
	}

	@Override
	protected InputType getDetectInputType(Map<String, Value> mapPreviousValues, Map<String, Value> mapCurrentValues) {
		// A moving position is checked first: Latitude 43.1 followed by 43.2 gives a trajectory,
		// even when the primary column is a date.
		if (changes(mapPreviousValues, mapCurrentValues, "Longitude")
				|| changes(mapPreviousValues, mapCurrentValues, "Latitude")) {
			return InputType.TRAJECTORY;
		}
		InputType type = getTypeOfPrimary();
		// Only a profile becomes a trajectory when the date changes. A time series keeps its type,
		// because its primary column is the date itself.
		if (type == InputType.PROFILE && changes(mapPreviousValues, mapCurrentValues, ODVFile.DATE_COLUMN)) {
			return InputType.TRAJECTORY;
		}
		return type;
	}

	@Override
	protected InputType getDetectInputType(InputType inputType, Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) {
		// Stores the given type for later one-row stations; the returned type is detected again
		// from the rows and does not use the argument.
		detectedInputType = inputType;
		return getDetectInputType(mapPreviousValues, mapCurrentValues);
	}

	/**
	 * Type of a station whose rows cannot be compared: time series for a date primary column,
	 * profile for a vertical one.
	 */
	private InputType getTypeOfPrimary() {
		Parameter primary = getPrimaryParameter();
		// No column at key 0 means no type.
		if (primary == null) {
			return null;
		}
		return primary.isDate() ? InputType.TIMESERIES : InputType.PROFILE;
	}

	/**
	 * @return true when both rows hold the value of this column and it differs
	 */
	private static boolean changes(Map<String, Value> previous, Map<String, Value> current, String key) {
		Value before = previous.get(key);
		Value after = current.get(key);
		// A key missing from either row, or an empty cell, counts as no change: Longitude 5.0
		// followed by an empty cell gives false.
		return before != null && after != null && before.getValue() != null && after.getValue() != null
				&& !before.getValue().equals(after.getValue());
	}
}
