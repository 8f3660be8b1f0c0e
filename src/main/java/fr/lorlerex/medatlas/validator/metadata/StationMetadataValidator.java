/*
 * Checks a station header one line per call. Each check takes the line and the StationHandler,
 * then returns that same handler so the calls chain. Field values are cut out of the line by the
 * ParseElement that Properties holds for each Intern element name. Every format problem goes
 * through error, which throws only in strict mode. Each check expects one particular header line.
 * checkLineGlobal is the only one that moves the handler's line counter. The parameter, SDN
 * mapping and SURFACE SAMPLES checks throw whatever the mode.
 */
package fr.lorlerex.medatlas.validator.metadata;

import fr.lorlerex.medatlas.config.Properties;
import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.input.StationHandler;
import fr.lorlerex.medatlas.model.ParseElement;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.medatlas.resources.Intern;
import fr.lorlerex.sismer_tools.CoordinateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks the lines of a MEDATLAS station header against the layout and sets on the station what
 * the reader needs. A format error throws in strict mode and is only logged otherwise; an unknown
 * data type is recorded as a BODC term error on the handler.
 */
public class StationMetadataValidator {

	private static final Logger logger = LogManager.getLogger(StationMetadataValidator.class);

	/**
	 * STRICT resolution with 'uuuu' rejects an impossible date such as 31022021 instead of moving
	 * it to the month's last day.
	 */
	private static final DateTimeFormatter STATION_DATE = DateTimeFormatter.ofPattern("ddMMuuuu")
			.withResolverStyle(ResolverStyle.STRICT);
	/**
	 * STRICT also rejects hours above 23 and minutes above 59, so 2400 and 1260 fail; 9999 is
	 * handled in checkLine2 before parsing.
	 */
	private static final DateTimeFormatter STATION_TIME = DateTimeFormatter.ofPattern("HHmm")
			.withResolverStyle(ResolverStyle.STRICT);
	/** Start of the global quality flag line, which may be left out. */
	private static final String GLOBAL_LINE_START = "*GLOBAL";

	/**
	 * When true, error throws instead of logging, so the first format problem ends the header
	 * check.
	 */
	private final boolean strict;
	/**
	 * Singleton holding the ParseElement layout that read and checkKeyWord look elements up in.
	 */
	private final Properties prop = Properties.getInstance();

	public StationMetadataValidator(boolean strict) {
		this.strict = strict;
	}

	/**
	 * '*', reference (cruise reference and station number), 'Data Type=' and code. Sets the number,
	 * without leading zeros, and the data type; a data type missing from the C77 list is a BODC term
	 * error.
	 */
	public StationHandler checkLine1(String line, StationHandler sh) throws MedatlasReaderException {
		// The whole reference field is measured, cruise reference and station number together; in
		// lenient mode a wrong length is only logged and the checks go on.
		if (read(Intern.parseElt_station_ref, line).length() != 18) {
			error(sh, "the station reference must be 18 characters", line);
		}
		// The lookahead keeps the last character, so 0042 becomes 42 and 0000 becomes 0 rather
		// than an empty number.
		sh.getStation().setNumber(read(Intern.parseElt_station_number, line).replaceFirst("^0+(?=.)", ""));
		// The keyword is checked before reading; in lenient mode a missing keyword is logged and
		// the value is still read.
		checkKeyWord(sh, Intern.parseElt_station_dataType, line);
		String dataType = read(Intern.parseElt_station_dataType, line);
		if (dataType.length() != 3) {
			error(sh, "a 3-character data type is expected", line);
		} else if (!isC77Term(dataType)) {
			logger.error("Station header line " + sh.getAbsoluteStationLine() + ": data type " + dataType
					+ " not found in the C77 list");
			sh.setBodcTermError(true);
		}
		// Set whatever the outcome, so in lenient mode a wrongly sized code is stored as read.
		sh.getStation().setDataType(dataType);
		return sh;
	}

	/**
	 * DATE=DDMMYYYY TIME=HHMN (9999 if unknown) LAT= LON= (hemisphere, degrees, minutes) DEPTH=
	 * (blank if unknown) QC= (4 flags).
	 */
	public StationHandler checkLine2(String line, StationHandler sh) throws MedatlasReaderException {
		checkKeyWord(sh, Intern.parseElt_station_date, line);
		String date = read(Intern.parseElt_station_date, line);
		try {
			LocalDate.parse(date, STATION_DATE);
		} catch (DateTimeParseException e) {
			error(sh, "invalid date " + date + ", DDMMYYYY expected", line);
		}
		checkKeyWord(sh, Intern.parseElt_station_time, line);
		String time = read(Intern.parseElt_station_time, line);
		try {
			// Any value other than 9999 must be a real HHmm time.
			if (!time.equals("9999")) {
				LocalTime.parse(time, STATION_TIME);
			}
		} catch (DateTimeParseException e) {
			error(sh, "invalid time " + time + ", HHMN expected", line);
		}
		// The latitude letter must be N or S, with at most 90 degrees; the longitude letter must
		// be E or W, with at most 180.
		checkCoordinate(sh, Intern.parseElt_station_latitude, "NS", 90, line);
		checkCoordinate(sh, Intern.parseElt_station_longitude, "EW", 180, line);
		checkKeyWord(sh, Intern.parseElt_station_bottomDepth, line);
		String depth = read(Intern.parseElt_station_bottomDepth, line);
		// Empty means unknown; otherwise unsigned digits with an optional decimal part, so 1200
		// and 1200.5 pass while -5 and .5 fail.
		if (!depth.isEmpty() && !depth.matches("\\d+(\\.\\d*)?")) {
			error(sh, "invalid bottom depth " + depth, line);
		}
		checkKeyWord(sh, Intern.parseElt_station_qc, line);
		// Exactly four digits: 1111 passes, while 111 and 11A1 fail.
		if (!read(Intern.parseElt_station_qc, line).matches("\\d{4}")) {
			error(sh, "4 quality flags expected after QC=", line);
		}
		return sh;
	}

	/**
	 * NB PARAMETERS= and RECORD LINES=: sets the numbers of parameters and of data lines.
	 */
	public StationHandler checkLine3(String line, StationHandler sh) throws MedatlasReaderException {
		checkKeyWord(sh, Intern.parseElt_station_nbparameters, line);
		checkKeyWord(sh, Intern.parseElt_station_recordLines, line);
		try {
			// The parameter count is set first, so when only the record count is not a number the
			// parameter count is already stored.
			sh.getStation().setNbParams(Integer.parseInt(read(Intern.parseElt_station_nbparameters, line)));
			sh.getStation().setNbRecords(Integer.parseInt(read(Intern.parseElt_station_recordLines, line)));
		} catch (NumberFormatException e) {
			error(sh, "NB PARAMETERS and RECORD LINES must be numbers", line);
		}
		return sh;
	}

	/**
	 * A parameter line: '*', P09 code, name, unit, 'def.=' and the default value.
	 * 
	 * @return a new parameter, not added to the station
	 * @throws MedatlasReaderException if the line is not a parameter line
	 */
	public MedatlasParameter checkLineParameter(String line, int absLine) throws MedatlasReaderException {
		// This check ignores strict mode: a bad parameter line always throws, with the absolute
		// line number given by the caller.
		String code = read(Intern.parseElt_station_param_code, line);
		ParseElement defaultElement = prop.getParseElement(Intern.parseElt_station_param_default);
		String defaultValue = defaultElement.readValue(line);
		// The code must be four upper-case letters or digits, the def.= keyword must be present
		// and a default value given; any failure throws.
		if (!code.matches("[A-Z0-9]{4}") || !defaultElement.hasKeyWord(line) || defaultValue.isEmpty()) {
			throw new MedatlasReaderException("line " + absLine + ": parameter line expected (code, name, unit, "
					+ defaultElement.getKeyWord() + "default value): " + line);
		}
		return new MedatlasParameter(code, read(Intern.parseElt_station_param_name, line),
				read(Intern.parseElt_station_param_unit, line), defaultValue);
	}

	/**
	 * The global quality flag line, when there is one: otherwise steps back so that the line is
	 * read again as the DC HISTORY line.
	 */
	public StationHandler checkLineGlobal(String line, StationHandler sh) throws MedatlasReaderException {
		// The line is recognised only by its start, and its absence is not an error.
		if (!line.startsWith(GLOBAL_LINE_START)) {
			logger.debug("no global quality flag line at line " + sh.getAbsoluteStationLine());
			sh.decrementRelativeNumber();
			return sh;
		}
		checkKeyWord(sh, Intern.parseElt_station_globalQCFlag, line);
		// A single digit flag after the keyword.
		if (!read(Intern.parseElt_station_globalQCFlag, line).matches("\\d")) {
			error(sh, "a quality flag is expected", line);
		}
		return sh;
	}

	public StationHandler checkDCHistoryFirstLine(String line, StationHandler sh) throws MedatlasReaderException {
		checkKeyWord(sh, Intern.parseElt_station_dcHistory, line);
		return sh;
	}

	/**
	 * The DC HISTORY takes two lines.
	 */
	public StationHandler checkDCHistorySecondLine(String line, StationHandler sh) throws MedatlasReaderException {
		// Meeting the DM HISTORY keyword here means the DC HISTORY has only one line.
		if (prop.getParseElement(Intern.parseElt_station_dmHistory).hasKeyWord(line)) {
			error(sh, "second DC HISTORY line expected", line);
		}
		return sh;
	}

	/**
	 * Sets the DM history to the text after the keyword.
	 */
	public StationHandler checkDMHistoryFirstLine(String line, StationHandler sh) throws MedatlasReaderException {
		checkKeyWord(sh, Intern.parseElt_station_dmHistory, line);
		sh.getStation().setDmHistory(read(Intern.parseElt_station_dmHistory, line));
		return sh;
	}

	/**
	 * Adds the text of the line, when there is some, to the DM history after a line separator.
	 */
	public StationHandler checkDMHistorySecondLine(String line, StationHandler sh) throws MedatlasReaderException {
		// Meeting the comment keyword means the second DM HISTORY line is absent; the history
		// keeps the text set from the first line.
		if (prop.getParseElement(Intern.parseElt_station_comment).hasKeyWord(line)) {
			error(sh, "second DM HISTORY line expected", line);
			return sh;
		}
		// The first character, the line marker, is dropped before trimming, so the line must hold
		// at least one character.
		String text = line.substring(1).trim();
		if (!text.isEmpty()) {
			// Joined with the platform line separator, so the stored text depends on the system
			// running the reader.
			sh.getStation().setDmHistory(sh.getStation().getDmHistory() + System.getProperty("line.separator") + text);
		}
		return sh;
	}

	public StationHandler checkCommentFirstLine(String line, StationHandler sh) throws MedatlasReaderException {
		checkKeyWord(sh, Intern.parseElt_station_comment, line);
		return sh;
	}

	/**
	 * EDMO_CODE=: sets the EDMO code when it is a number.
	 */
	public StationHandler checkEdmo(String line, StationHandler sh) throws MedatlasReaderException {
		checkKeyWord(sh, Intern.parseElt_station_edmocode, line);
		String edmo = read(Intern.parseElt_station_edmocode, line);
		// Digits only; in lenient mode a non-numeric code is logged and the station's EDMO code is
		// left unchanged.
		if (edmo.matches("\\d+")) {
			sh.getStation().setEdmoCode(edmo);
		} else {
			error(sh, "the EDMO code must be a number", line);
		}
		return sh;
	}

	/**
	 * LOCAL_CDI_ID=: sets the local CDI id when there is one.
	 */
	public StationHandler checkLocalCDI(String line, StationHandler sh) throws MedatlasReaderException {
		checkKeyWord(sh, Intern.parseElt_station_localcdiid, line);
		String localCdiId = read(Intern.parseElt_station_localcdiid, line);
		// An empty id is reported and not stored.
		if (localCdiId.isEmpty()) {
			error(sh, "the LOCAL_CDI_ID is empty", line);
		} else {
			sh.getStation().setLocalcdiId(localCdiId);
		}
		return sh;
	}

	/**
	 * One line of the SDN_parameter_mapping block, without its first character.
	 * 
	 * @return the mapping, with bare codes
	 * @throws SismerToolsException if the line is not a mapping line
	 */
	public SDNMappingParameter checkLineSDNParameter(String line, int absLine) throws SismerToolsException {
		// A parse error is logged with the absolute line and rethrown unchanged, whatever the
		// strict mode.
		try {
			return SDNMappingParameter.parse(line);
		} catch (SismerToolsException e) {
			logger.error("line " + absLine + ": " + e.getMessage());
			throw e;
		}
	}

	/**
	 * @throws MedatlasReaderException if the line is not the SURFACE SAMPLES line
	 */
	public boolean checkSurfaceSampleKeyword(String line) throws MedatlasReaderException {
		// Throws on a mismatch; otherwise returns true, never false.
		if (!line.startsWith(prop.getParseElement(Intern.parseElt_station_surface).getKeyWord())) {
			throw new MedatlasReaderException("SURFACE SAMPLES line expected: " + line);
		}
		return true;
	}

	/**
	 * The line after the SURFACE SAMPLES line must be a header line.
	 */
	public boolean checkSurfaceSample(String line) {
		// Returns false rather than throwing, so the caller decides what a missing header line
		// means.
		return line.startsWith(Intern.file_first_med);
	}

	private String read(String element, String line) {
		// Each call looks the element up again in Properties.
		return prop.getParseElement(element).readValue(line);
	}

	private void checkKeyWord(StationHandler sh, String element, String line) throws MedatlasReaderException {
		ParseElement elt = prop.getParseElement(element);
		if (!elt.hasKeyWord(line)) {
			error(sh, "keyword '" + elt.getKeyWord() + "' expected", line);
		}
	}

	/**
	 * Hemisphere letter, degrees and decimal minutes, within the limit.
	 */
	private void checkCoordinate(StationHandler sh, String element, String hemispheres, int limit, String line)
			throws MedatlasReaderException {
		checkKeyWord(sh, element, line);
		String value = read(element, line);
		try {
			// The empty test comes first so that charAt cannot fail; the limit applies to decimal
			// degrees, so a latitude converting to 91.0 fails.
			if (value.isEmpty() || hemispheres.indexOf(value.charAt(0)) < 0
					|| Math.abs(CoordinateTools.degMinDecToDegDec(value)) > limit) {
				error(sh, "invalid coordinate " + value, line);
			}
		} catch (NumberFormatException e) {
			// A coordinate whose number the conversion cannot parse is reported like any other bad
			// coordinate.
			error(sh, "invalid coordinate " + value, line);
		}
	}

	/**
	 * A failed lookup counts as an unknown term.
	 */
	private boolean isC77Term(String code) {
		try {
			// A code with no label in the C77 vocabulary counts as unknown.
			return ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(code, "C77") != null;
		} catch (SismerToolsException e) {
			logger.debug(e.getMessage());
			return false;
		}
	}

	private void error(StationHandler sh, String msg, String line) throws MedatlasReaderException {
		String text = "Station header line " + sh.getAbsoluteStationLine() + ": " + msg + ": " + line;
		// Strict mode throws the same text that lenient mode logs; in lenient mode the caller goes
		// on with whatever values were read.
		if (strict) {
			throw new MedatlasReaderException(text);
		}
		logger.error(text);
	}
}
