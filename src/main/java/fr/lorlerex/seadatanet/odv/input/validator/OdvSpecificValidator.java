package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.OdvColumn;
import fr.lorlerex.seadatanet.odv.input.OdvUnsupportedFormatException;
import fr.lorlerex.seadatanet.odv.input.ProfileValuesParser;
import fr.lorlerex.seadatanet.odv.input.TimeSeriesValuesParser;
import fr.lorlerex.seadatanet.odv.input.ValuesParser;
import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

public abstract class OdvSpecificValidator implements ODVSpecificValidatorInterface {
	private static final Logger logger = LogManager.getLogger(OdvSpecificValidator.class);

	protected HashMap<String, String> mapCDIsEdmos = new HashMap<String, String>();
	protected SdnModel mySdnModel;
	protected ODVFile inputFile;
	protected Format format;
	protected boolean isWithoutVerticalReference = false;
	/**
	 * Set to True if the file do not parse entirely
	 */
	protected boolean hasErrors;
	/**
	 * Set to true if the file data lines have tabs at end of lines
	 */
	protected boolean hasTabsAtLineEnds = false;

	/**
	 * Constructor
	 * 
	 * @param mySdnModel
	 * @param inputFile
	 * @param format
	 */
	public OdvSpecificValidator(SdnModel mySdnModel, ODVFile inputFile, Format format) {
		super();
		this.mySdnModel = mySdnModel;
		this.inputFile = inputFile;
		this.format = format;
		logger.debug("format: " + format);
	}

	/**
	 * Constructor
	 * 
	 * @param mySdnModel
	 * @param inputFile
	 * @param format
	 * @param isWithoutVerticalReference
	 */
	public OdvSpecificValidator(SdnModel mySdnModel, ODVFile inputFile, Format format,
			boolean isWithoutVerticalReference) {
		super();
		this.mySdnModel = mySdnModel;
		this.inputFile = inputFile;
		this.format = format;
		this.isWithoutVerticalReference = isWithoutVerticalReference;
		logger.debug("format: " + format);
	}

	/**
	 * Get the format that this validator validates
	 * 
	 * @return
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * Validates
	 * 
	 * @param startDataPosition
	 * @throws OdvException
	 * @throws VocabularyException
	 * @throws SismerToolsException
	 * @throws SDNXLinkException
	 * @throws OdvUnsupportedFormatException
	 */
	@Override
	public void validate(int startDataPosition)
			throws OdvException, VocabularyException, SismerToolsException, SDNXLinkException, OdvUnsupportedFormatException {
		// Check parameters
		boolean checkParam = false;
		// Any exception from checkParam counts as a failed parameter check, so rows are parsed
		// only after the parameter check passes. Parse failures are logged and recorded in
		// hasErrors rather than thrown, so callers must read hasErrors() afterwards.
		try {
			checkParam = checkParam();
		} catch (Exception e) {
			hasErrors = true;
		}

		if (checkParam) {
			// Parse all rows
			try {
				parseDataRow(startDataPosition);
			} catch (Exception e) {
				logger.error(e.getMessage());
				hasErrors = true;
			}
		} else {
			hasErrors = true;
		}
	}

	protected boolean hasErrors() {
		return hasErrors;
	}

	public boolean containsCdi(String cdi) {
		// Exact, case-sensitive match against the stored CDI ids.
		for (String inCdi : mapCDIsEdmos.keySet()) {
			if (inCdi.equals(cdi)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only MAND is acted on in this class.
	 */
	public enum PARAMETER_REQUIREMENT {
		MAND, COND, OPT
	}

	/**
	 * Returns the live map, so callers see stations added later.
	 */
	public HashMap<String, String> getMapCDIsEdmos() {
		return mapCDIsEdmos;
	}

	protected List<String> getInputFileCdiIdList() {
		// A copy, so changes to the list do not reach the map. Its order follows HashMap
		// iteration.
		return new ArrayList<String>(mapCDIsEdmos.keySet());
	}

	protected boolean checkUnitParam(Parameter param) throws OdvException {
		boolean isExpectedUnit = false;
		HashSet<String> expectedUnitList = new HashSet<String>();
		// A matching entry with no P06 accepts any unit. Otherwise the unit must equal one of the
		// P06 codes listed for the same P01. A mismatch only logs a warning.
		HashMap<String, SpecificParameter> specificParameter = getSpecificParams();
		for (Map.Entry<String, SpecificParameter> ep : specificParameter.entrySet()) {
			if (param.getCodeP01().equals(ep.getValue().getCodeP01())) {
				expectedUnitList.add(ep.getValue().getCodeP06());
				if (ep.getValue().getCodeP06() == null) {
					// no unit is mandatory for this parameter
					isExpectedUnit = true;
					break;
				}
				if (param.getCodeP06().equals(ep.getValue().getCodeP06())) {
					isExpectedUnit = true;
				}

			}
		}
		if (!isExpectedUnit) {
			String units = "";
			String separator = ", ";
			for (String unit : expectedUnitList) {
				if (units != "") {
					units = units.concat(separator);
				}
				units = units.concat("'" + unit + "'");
			}
			logger.warn(format + " format: potential unit problem - unit '" + param.getCodeP06() + "' of parameter '"
					+ param.getCodeP01() + "' (" + units + " expected).");
		}
		return isExpectedUnit;
	}

	protected boolean checkLabelParam(Parameter param) throws OdvException {
		// The label must equal the local code of one of the entries for the same P01; otherwise a
		// warning is logged. A P01 with no entries always gets the warning, with an empty list.
		boolean isExpectedLabel = false;
		HashMap<String, SpecificParameter> specificParameter = getSpecificParams();

		HashSet<String> expectedLabelList = new HashSet<String>();
		for (Map.Entry<String, SpecificParameter> ep : specificParameter.entrySet()) {
			if (param.getCodeP01().equals(ep.getValue().getCodeP01())) {
				expectedLabelList.add(ep.getValue().getCodeLocal());
				if (param.getCodeLocal().equals(ep.getValue().getCodeLocal())) {
					isExpectedLabel = true;
				}
			}
		}
		if (!isExpectedLabel) {
			String labels = "";
			String separator = ", ";
			for (String label : expectedLabelList) {
				if (labels != "") {
					labels = labels.concat(separator);
				}
				labels = labels.concat("'" + label + "'");
			}
			logger.warn(format + " format: label " + labels + " recommended for parameter '" + param.getCodeP01()
					+ "' (found '" + param.getCodeLocal() + "').");
		}

		return isExpectedLabel;
	}

	/**
	 * Holds one requirement, its alternative P01 codes, and a found flag that checkParam sets.
	 */
	public class SearchParam {
		private String[] p01s;
		private PARAMETER_REQUIREMENT requirement;
		private boolean found;

		public String[] getP01s() {
			return p01s;
		}

		public PARAMETER_REQUIREMENT getRequirement() {
			return requirement;
		}

		public boolean isFound() {
			return found;
		}

		public void setFound(boolean found) {
			this.found = found;
		}

		public SearchParam(String[] p01s, PARAMETER_REQUIREMENT requirement, boolean found) {
			super();
			this.p01s = p01s;
			this.requirement = requirement;
			this.found = found;
		}

	}

	private List<SearchParam> initSearchResult() {
		// Keys are String arrays, which hash and compare by identity, so two arrays with the same
		// contents remain separate entries.
		HashMap<String[], PARAMETER_REQUIREMENT> expected = getExpectedParams();

		List<SearchParam> searchParams = new ArrayList<SearchParam>();
		for (Map.Entry<String[], PARAMETER_REQUIREMENT> entry : expected.entrySet()) {
			searchParams.add(new SearchParam(entry.getKey(), entry.getValue(), false));
		}

		return searchParams;
	}

	protected boolean checkParam() throws OdvException {
		List<SearchParam> searchParams = initSearchResult();
		boolean atLeastOneExpectedMandatoryParamsMissing = false;
		try {
			for (SearchParam searchParam : searchParams) {
				String[] possibleParams = searchParam.getP01s();
				// Any one of the alternative P01s satisfies the entry. Units are checked for every
				// parameter that matches.
				for (int i = 0; i < possibleParams.length; i++) {
					List<Parameter> paramsListForOneP01 = mySdnModel.getParametersUsingP01(possibleParams[i]);
					if (paramsListForOneP01 != null && !paramsListForOneP01.isEmpty()) {
						searchParam.setFound(true);
						for (Parameter oneParam : paramsListForOneP01) {
							checkUnitParam(oneParam);
						}
					}
				}
			}

			for (SearchParam searchParam : searchParams) {
				if (searchParam.getRequirement() == PARAMETER_REQUIREMENT.MAND && !searchParam.isFound()) {
					String p01Choice = "";
					// One P01 is printed alone. Several are listed with a trailing comma: {"A",
					// "B"} gives " in following: A,B,".
					if (searchParam.getP01s().length <= 1) {
						p01Choice = searchParam.getP01s()[0];
					} else {
						p01Choice = " in following: ";
						for (String p01 : searchParam.getP01s()) {
							p01Choice += p01 + ",";
						}
					}
					logger.error(format + " format: column  '"
							+ getSpecificParams().get(searchParam.getP01s()[0]).getCodeLocal()
							+ "' (recommended name) using P01 term " + p01Choice + "  is mandatory.");
					atLeastOneExpectedMandatoryParamsMissing = true;
				}
			}
			// Only missing MAND entries fail the check; COND and OPT never do.
			if (atLeastOneExpectedMandatoryParamsMissing) {
				hasErrors = true;
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			// Any exception raised here is reported as ERROR_INPUT_TYPE_INVALID.
			logger.error(e.getMessage());
			hasErrors = true;
			throw new OdvException(MessagesODV.ERROR_INPUT_TYPE_INVALID);
		}

	}

	/**
	 * Main method to parse data rows
	 * 
	 * @param startDataPosition
	 * @throws OdvException
	 */
	protected void parseDataRow(int startDataPosition) throws OdvException {
		// -1 means no data start was found.
		if (startDataPosition != -1) {
			// check if at least one parameter found
			if (!mySdnModel.getParameters().isEmpty()) {
				// Parse all stations
				parseAllStations();
			} else {
				throw new OdvException(
						MessageFormat.format(MessagesODV.ERROR_PARSE_EXPECTED_PARAMETER, inputFile.getIndiceLine()));
			}
		} else {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_PARSE_FILE, inputFile.getIndiceLine()));
		}
	}

	/**
	 * Method to parse dataRows
	 * 
	 * @throws OdvException
	 */
	private void parseAllStations() throws OdvException {
		InputType inputType = null;
		boolean stillSameInputType = true;

		Station aStation = null;
		Cruise aCruise = null;
		String currentCruiseName = null;
		Map<String, Value> mapCurrentValues = null;
		Map<String, Value> mapPreviousValues;
		Map<String, Cruise> mapCruises = null;

		List<Integer> typeChangedLineList = new ArrayList<Integer>();

		Parameter primaryParameter = getPrimaryParameter();

		try {
			mapCurrentValues = parseValues(mySdnModel.getParameters(), mySdnModel.getInputType(), true);
			// Header columns are checked only on the first line of each station; continuation
			// lines may leave them empty.
			checkMetadataNotEmpty(inputFile.getCurrentLine().split("\t"));
			mapCruises = mySdnModel.getCruises();

			// Cruise
			aCruise = initCruise(mapCurrentValues, mapCruises);
			mapCruises.put(aCruise.getCruiseName(), aCruise);
			currentCruiseName = aCruise.getCruiseName();
			setCruiseDate(mapCruises.get(currentCruiseName), mapCurrentValues, primaryParameter);

			// Station
			aStation = initStation(mapCurrentValues);
			mapCruises.get(currentCruiseName).getStations().add(aStation);

			// init station record value definition
			HashMap<String, Boolean> hasNonDefaultValues = new HashMap<>();
			// Every parameter starts at false and turns true once a line of the station holds a
			// non-null value. Continuation lines only ever set true.
			for (Parameter param : mySdnModel.getParameters().values()) {
				if (!hasNonDefaultValues.containsKey(param.getUniqueName())) {
					hasNonDefaultValues.put(param.getUniqueName(), false);
				}
				if ((mapCurrentValues.get(param.getUniqueName())).getValue() != null) {
					hasNonDefaultValues.put(param.getUniqueName(), true);
				} 
			}
			aStation.setHasNonDefaultValues(hasNonDefaultValues);

			// The previous line's values are kept so the next line can be compared for a station
			// change. mapCurrentValues is cleared so that, after the loop, null means no second
			// data line was read.
			mapPreviousValues = mapCurrentValues;
			mapCurrentValues = null;

		} catch (Exception e) {
			throw e;
		}

		// Comment lines are skipped with a warning and do not replace mapPreviousValues.
		while (inputFile.getNextLine() != null) {
			// check if this line is a comment
			if (inputFile.getCurrentLine().startsWith("//")) {
				logger.warn(
						"Line  " + inputFile.getIndiceLine() + " : comments are not supported inside data lines");
			} else {
				try {
					mapCurrentValues = parseValues(mySdnModel.getParameters(), mySdnModel.getInputType(), true);
					if (isNewStation(mapPreviousValues, mapCurrentValues)) {
						// If new station, check that its metadata fields are not empty
						checkMetadataNotEmpty(inputFile.getCurrentLine().split("\t"));

						// Parse END date previous Station
						setCruiseDate(mapCruises.get(currentCruiseName), mapPreviousValues, primaryParameter);

						// The record count is read before aStation is replaced.
						int previousStationRecordNumber = aStation.getNbRecord();
						// New Cruise?
						aCruise = initCruise(mapCurrentValues, mySdnModel.getCruises());
						mapCruises.put(aCruise.getCruiseName(), aCruise);
						currentCruiseName = aCruise.getCruiseName();

						// New Station
						aStation = initStation(mapCurrentValues);
						mapCruises.get(currentCruiseName).getStations().add(aStation);

						// init station record value definition
						HashMap<String, Boolean> hasNonDefaultValues = new HashMap<>();
						for (Parameter param : mySdnModel.getParameters().values()) {
							if (!hasNonDefaultValues.containsKey(param.getUniqueName())) {
								hasNonDefaultValues.put(param.getUniqueName(), false);
							}
							if ((mapCurrentValues.get(param.getUniqueName())).getValue() != null) {
								hasNonDefaultValues.put(param.getUniqueName(), true);
							}
						}
						aStation.setHasNonDefaultValues(hasNonDefaultValues);

						// Limits Time of the cruise
						setCruiseDate(mapCruises.get(currentCruiseName), mapCurrentValues, primaryParameter);

						// detect current Station input type
						if (previousStationRecordNumber == 1 && primaryParameter != null) {
							// A one-record station never went through the detection in the
							// continuation branch, so its type is detected from the two lines at
							// the station boundary.
							inputType = getDetect1LineStationInputType(mapPreviousValues,
									mapCurrentValues);
						}

						// check if input type is not changing
						if (inputType != null) {
							// A type change at a station boundary is only recorded, as the line
							// before the current one, and is not thrown. It is reported later if a
							// continuation line then mismatches.
							try {
								boolean isSameInputType = inputType == getDetectInputType(inputType,
										mapPreviousValues, mapCurrentValues);
								if (!isSameInputType) {
									typeChangedLineList.add(inputFile.getIndiceLine() - 1);
								}
							} catch (Exception e) {
							}
						}
					} // Else continue processing the same station
					else {
						aStation.incRecord();

						// set station record value definition
						for (Parameter param : mySdnModel.getParameters().values()) {
							if ((mapCurrentValues.get(param.getUniqueName())).getValue() != null) {
								aStation.getHasNonDefaultValues().put(param.getUniqueName(), true);
							}
						}

						// check if input type is not changing
						if (primaryParameter != null) {
							// The first continuation line fixes inputType. Every later
							// continuation line must give the same type, or parsing stops.
							if (inputType == null) {
								inputType = getDetectInputType(mapPreviousValues, mapCurrentValues);
							} else {
								stillSameInputType = inputType == getDetectInputType(inputType, mapPreviousValues,
										mapCurrentValues);
							}
							if (!stillSameInputType) {
								if (typeChangedLineList.isEmpty()) {
									throw new OdvException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE,
											inputFile.getIndiceLine()));
								} else {
									// Only the last three recorded boundary lines are reported:
									// [10, 20, 30, 40, 50] gives [30, 40, 50].
									List<Integer> lastTypeChangedLineList = typeChangedLineList.subList(
											Math.max(typeChangedLineList.size() - 3, 0), typeChangedLineList.size());
									throw new OdvException(MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE2,
											inputFile.getIndiceLine(), lastTypeChangedLineList));
								}
							}
						}
					}
				} catch (Exception e) {
					logger.error("File " + inputFile.getName() + "  Line " + inputFile.getIndiceLine()
							+ ". Error while parsing station.");
					throw e;
				}
				mapPreviousValues = mapCurrentValues;
			}
		}

		// Parse end date of the last Station
		setCruiseDate(mapCruises.get(currentCruiseName), mapPreviousValues, primaryParameter);

		// No data line followed the first one, so the type is detected from the file as a whole.
		if (mapCurrentValues == null) {
			inputType = getDetect1LineFileInputType();
		}

		// ODV_SDN and ODV_SDN_CYTO need a detected type. The BIO and MICROLITTER formats always
		// get NA.
		if (format.equals(Format.ODV_SDN) || format.equals(Format.ODV_SDN_CYTO)) {
			if (inputType == null) {
				throw new OdvException(
						MessageFormat.format(MessagesODV.ERROR_DETECT_INPUT_TYPE, inputFile.getIndiceLine()));
			} else {
				mySdnModel.setInputType(inputType);
			}
		} else if (format.equals(Format.ODV_SDN_BIO)) {
			mySdnModel.setInputType(InputType.NA);
		} else if (format.equals(Format.ODV_SDN_MICROLITTER)) {
			mySdnModel.setInputType(InputType.NA);
		}

		// Sediment microlitter also gets NA, and its primary parameter must carry P01 COREDIST.
		if (format.equals(Format.ODV_SDN_MICROLITTER_IN_SEDIMENTS)) {
			mySdnModel.setInputType(InputType.NA);
			if (primaryParameter == null) {
				hasErrors = true;
				logger.error("Primary variable not found");
			} else if (!primaryParameter.getCodeP01().equals("COREDIST")) {
				hasErrors = true;
				logger.error("Column " + primaryParameter.getCodeP01() + " (primary variable) must be of type P01='"
						+ "COREDIST" + "'");
			}
		}
		
		// Real check of primary variable values only once encountered parameter definition
		if (primaryParameter != null && !isWithoutVerticalReference) {
			for (Cruise cr : mapCruises.values()) {
				for (Station st : cr.getStations()) {
					// error if the primary variable has only default values in this station
					if (st.getHasNonDefaultValues().get(primaryParameter.getCodeP01()) == false) {
						hasErrors = true;
						logger.error("Column " + primaryParameter.getCodeP01()
								+ " (primary variable) can not be empty : station " + st.getLocalCDIId());
					}
				}
			}
		}
	}

	/**
	 * May return null, which turns off input-type detection and the primary-column checks.
	 */
	protected abstract Parameter getPrimaryParameter();

	/**
	 * retrieve expected param from the list of possible ones
	 * 
	 * @return
	 */
	public abstract HashMap<String, SpecificParameter> getSpecificParams();

	/**
	 * Define the list of specific mandatory and optional prameters for the format
	 * 
	 * @return
	 */
	public abstract HashMap<String[], PARAMETER_REQUIREMENT> getExpectedParams();

	/**
	 * Detect station input type from file
	 * 
	 * @return
	 * @throws OdvException
	 */
	protected abstract InputType getDetect1LineFileInputType() throws OdvException;

	/**
	 * Detect station input type from first station line
	 *
	 * @param mapPreviousValues
	 * @param mapCurrentValues
	 * @return
	 * @throws OdvException
	 */
	protected abstract InputType getDetect1LineStationInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException;

	/**
	 * detect line input type
	 * 
	 * @param mapPreviousValues
	 * @param mapCurrentValues
	 * @return
	 * @throws OdvException
	 */
	protected abstract InputType getDetectInputType(Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException;

	/**
	 * detect line input type, to verify that it is still the same as the previous line one
	 *
	 * @param inputType
	 * @param mapPreviousValues
	 * @param mapCurrentValues
	 * @return InputType
	 * @throws OdvException
	 */
	protected abstract InputType getDetectInputType(InputType inputType, Map<String, Value> mapPreviousValues,
			Map<String, Value> mapCurrentValues) throws OdvException;

	/**
	 * Set cruise date from actual record
	 * 
	 * @param aCruise
	 * @param mapCurrentValues
	 * @param primaryParameter
	 */
	private void setCruiseDate(Cruise aCruise, Map<String, Value> mapCurrentValues, Parameter primaryParameter) {

		Value dateValue;
		if (primaryParameter != null) {
			if (primaryParameter.isDate()) {
				dateValue = mapCurrentValues.get(primaryParameter.getCodeP01());
			} else {
				// When the primary parameter is not a date, the date is read from the fixed time
				// column key.
				dateValue = mapCurrentValues.get("YYYY-MM-DDThh:mm:ss.sss");
			}
		} else {
			dateValue = mapCurrentValues.get("YYYY-MM-DDThh:mm:ss.sss");
		}

		// An empty value (QUALITY_EMPTY) leaves the cruise dates unchanged; any other value is
		// cast to Long. Start keeps the minimum and end the maximum: dates 100, 50 and 200 give
		// start 50 and end 200. Only a station's first and last lines reach this method, so lines
		// between them never widen the range.
		if (dateValue.getQualityValue().byteValue() != ValuesParser.QUALITY_EMPTY) {
			Long date = (Long) dateValue.getValue();
			// Test start date of the cruise
			if (aCruise.getStartDate() == null || aCruise.getStartDate() > date) {
				aCruise.setStartDate(date);
			}
			// Test end date of the cruise
			if (aCruise.getEndDate() == null || aCruise.getEndDate() < date) {
				aCruise.setEndDate(date);
			}
		}

	}

	/**
	 * Check if any metadata field is empty
	 * 
	 * @param splitedLine
	 * @throws OdvException
	 */
	private void checkMetadataNotEmpty(String[] splitedLine) throws OdvException {
		int valuePosition = 0;
		// Header columns map in order to field positions 0..n-1. Only "Bot. Depth" may be empty.
		for (OdvColumn aColumn : ODVFile.COLUMNS_HEADER) {
			// Test if field is not empty
			String val = splitedLine[valuePosition].trim();
			if (val.isEmpty() && !aColumn.getName().equals("Bot. Depth")) {
				throw new OdvException("Column " + aColumn.getName() + " can not be empty ");
			}
			valuePosition++;
		}
	}

	/**
	 * Init current cruise
	 * 
	 * @param mapCurrentValues
	 * @param mapCruise
	 * @return
	 * @throws OdvException
	 */
	private Cruise initCruise(Map<String, Value> mapCurrentValues, Map<String, Cruise> mapCruise) throws OdvException {
		String cruiseName = "";
		// A null cruise value is rejected. An unknown name gets a new Cruise that is not yet in
		// the map, and the caller adds it.
		Object cruiseValue = mapCurrentValues.get("Cruise").getValue();
		// Test if cruise field is empty
		if (cruiseValue == null) {
			throw new OdvException("Cruise field must not be empty");
		} else {
			cruiseName = (String) mapCurrentValues.get("Cruise").getValue();
		}
		Cruise aCruise = mapCruise.get(cruiseName);
		if (aCruise == null) {
			aCruise = new Cruise();
			aCruise.setCruiseName(cruiseName);
		}
		return aCruise;
	}

	/**
	 * Init current station
	 * 
	 * @param mapCurrentValues
	 * @return
	 */
	private Station initStation(Map<String, Value> mapCurrentValues) {
		Station newStation = new Station();
		// The station starts at the current line with one record. Missing fields are logged and
		// recorded in hasErrors, but the station is still returned.
		newStation.setStartData(inputFile.getIndiceLine());
		newStation.setNbRecord(1);
		// QUALITY_EMPTY marks an empty field here, as the error messages show.
		if ((mapCurrentValues.get("Station")).getQualityValue().byteValue() != ValuesParser.QUALITY_EMPTY) {
			newStation.setStationName((String) mapCurrentValues.get("Station").getValue());
		} else {
			logger.error("Station field must not be empty");
			hasErrors = true;
		}
		if ((mapCurrentValues.get("LOCAL_CDI_ID")).getQualityValue().byteValue() != ValuesParser.QUALITY_EMPTY) {
			newStation.setLocalCDIId((String) mapCurrentValues.get("LOCAL_CDI_ID").getValue());
		} else {
			logger.error("LOCAL_CDI_ID field must not be empty");
			hasErrors = true;
		}
		if ((mapCurrentValues.get("EDMO_code")).getQualityValue().byteValue() != ValuesParser.QUALITY_EMPTY) {
			newStation.setEdmoCode((Integer) (mapCurrentValues.get("EDMO_code")).getValue());
		} else {
			logger.error("EDMO_code field must not be empty");
			hasErrors = true;
		}
		// fill mapCDIsEdmos
		this.mapCDIsEdmos.put(newStation.getLocalCDIId(), String.valueOf(newStation.getEdmoCode()));
		return newStation;
	}

	/**
	 * Check if it is a new station
	 * 
	 * @param mapPreviousValues
	 * @param mapCurrentValues
	 * @return
	 * @throws OdvException
	 */
	private boolean isNewStation(Map<String, Value> mapPreviousValues, Map<String, Value> mapCurrentValues)
			throws OdvException {
		boolean previousHasMetadata = false;
		boolean currentHasMetadata = false;

		Value previousValue = mapPreviousValues.get("LOCAL_CDI_ID");
		Value currentValue = mapCurrentValues.get("LOCAL_CDI_ID");

		// Check if each line contains the SDN CDI id value
		if (previousValue.getQualityValue().byteValue() != ValuesParser.QUALITY_EMPTY) {
			previousHasMetadata = true;
		}
		if (currentValue.getQualityValue().byteValue() != ValuesParser.QUALITY_EMPTY) {
			currentHasMetadata = true;
		}

		// Is new station if any ? previous yes or no and current yes or no
		if (previousHasMetadata) {
			if (currentHasMetadata) {
				return !previousValue.getValue().equals(currentValue.getValue());
			} else {
				return false;
			}
		} else {
			return currentHasMetadata;
		}

	}

	/**
	 * @param mapParameters
	 * @param inputType
	 * @param withMetadata
	 * @return
	 * @throws OdvException
	 */
	public Map<String, Value> parseValues(Map<Integer, Parameter> mapParameters, InputType inputType,
			boolean withMetadata) throws OdvException {
		ValuesParser valueParser = null;
		try {
			if (inputType != null) {
				// TIMESERIES and PROFILE use their own parsers. A null type and TRAJECTORY use the
				// plain ValuesParser.
				switch (inputType) {
					case TIMESERIES:
						valueParser = new TimeSeriesValuesParser();
						break;
					case PROFILE:
						valueParser = new ProfileValuesParser();
						break;
					case TRAJECTORY:
						valueParser = new ValuesParser();
						break;
					default:
						break;
				}
			} else {
				valueParser = new ValuesParser();
			}
			String currentLine = inputFile.getCurrentLine();
			// The flag stays true once any line ends with a tab, until the setter resets it.
			hasTabsAtLineEnds = hasTabsAtLineEnds || currentLine.endsWith("\t");
			return valueParser.parseValues(currentLine, mapParameters, withMetadata);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new OdvException(
					MessageFormat.format(MessagesODV.ERROR_PARSING_DATA, inputFile.getIndiceLine()), e);
		}
	}

	public boolean isHasTabsAtLineEnds() {
		return hasTabsAtLineEnds;
	}

	public void setHasTabsAtLineEnds(boolean hasTabsAtLineEnds) {
		this.hasTabsAtLineEnds = hasTabsAtLineEnds;
	}

}
