/*
 * Checks a MEDATLAS cruise header one line at a time. The reader calls checkLine1 to checkLine5
 * for the fixed lines, checkDataType for each data type line and checkComment for the comment
 * block. Each check reads fields by layout name through Properties and sends format problems to
 * error, which throws when strict and logs otherwise; in lenient mode a method therefore returns
 * normally after logging every problem on its line. Vocabulary checks use
 * ExternalResourcesManager.getInstance() without arguments, so the manager must have been
 * configured first. bodcTermError is never reset once set.
 */
package fr.lorlerex.medatlas.validator.metadata;

import fr.lorlerex.medatlas.config.Properties;
import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.model.Cruise;
import fr.lorlerex.medatlas.model.DataType;
import fr.lorlerex.medatlas.model.ParseElement;
import fr.lorlerex.medatlas.resources.Intern;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks the lines of a MEDATLAS cruise header against the layout. A format error throws in strict
 * mode and is only logged otherwise. A ship code missing from the C17 list is a BODC term error; a
 * data type missing from the C77 list makes checkDataType throw.
 */
public class CruiseMetadataValidator {

	private static final Logger logger = LogManager.getLogger(CruiseMetadataValidator.class);

	/**
	 * With the STRICT resolver and "uuuu", impossible dates such as 31/02/2021 are rejected. "dd"
	 * and "MM" need two digits each, so 1/2/2021 fails too.
	 */
	private static final DateTimeFormatter CRUISE_DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu")
			.withResolverStyle(ResolverStyle.STRICT);

	private final boolean strict;
	/**
	 * Taken once per validator; the first validator ever built triggers the layout load.
	 */
	private final Properties prop = Properties.getInstance();
	private boolean bodcTermError = false;

	public CruiseMetadataValidator(boolean strict) {
		this.strict = strict;
	}

	/**
	 * '*', cruise reference (13 characters, no blank), cruise name, ship code (C17), ship name. Sets
	 * the reference and the ship code.
	 */
	public Cruise checkLine1(String line, Cruise cr) throws MedatlasReaderException {
		String reference = read(Intern.parseElt_cruise_ref, line);
		// A line without the leading '*', a reference that is not exactly 13 characters, or one
		// containing a blank are all reported as the same error.
		if (!line.startsWith(Intern.file_first_med) || reference.length() != 13 || reference.contains(" ")) {
			error(1, "the cruise reference must be 13 characters without blank, after '*'", line);
		}
		// Stored even after a logged error, so in lenient mode the cruise keeps whatever was read.
		cr.setReference(reference);
		if (read(Intern.parseElt_cruise_name, line).isEmpty()) {
			error(1, "the cruise name is missing", line);
		}
		String shipCode = read(Intern.parseElt_cruise_shipCode, line);
		if (shipCode.isEmpty()) {
			error(1, "the ship code is missing", line);
		} else if (!isTerm(shipCode, "C17")) {
			logger.error("Cruise header line 1: ship code " + shipCode + " not found in the C17 list");
			bodcTermError = true;
		}
		// An empty ship code is stored as "" in lenient mode.
		cr.setShipcode(shipCode);
		if (read(Intern.parseElt_cruise_shipName, line).isEmpty()) {
			error(1, "the ship name is missing", line);
		}
		return cr;
	}

	/**
	 * Start and end dates (DD/MM/YYYY), region.
	 */
	public Cruise checkLine2(String line, Cruise cr) throws MedatlasReaderException {
		LocalDate start = date(read(Intern.parseElt_cruise_startDate, line), line);
		LocalDate end = date(read(Intern.parseElt_cruise_endDate, line), line);
		// Equal start and end dates pass; only an end strictly before the start fails.
		if (start != null && end != null && end.isBefore(start)) {
			error(2, "the end date is before the start date", line);
		}
		if (read(Intern.parseElt_cruise_region, line).isEmpty()) {
			error(2, "the region is missing", line);
		}
		return cr;
	}

	/**
	 * Country code of the laboratory, then its address.
	 */
	public Cruise checkLine3(String line, Cruise cr) throws MedatlasReaderException {
		// Only the length of the country field is checked; the address that follows it is not.
		if (read(Intern.parseElt_cruise_country, line).length() != 2) {
			error(3, "a 2-character country code is expected", line);
		}
		return cr;
	}

	/**
	 * Chief scientist, 'Project=', project.
	 */
	public Cruise checkLine4(String line, Cruise cr) throws MedatlasReaderException {
		if (read(Intern.parseElt_cruise_chiefScientist, line).isEmpty()) {
			error(4, "the chief scientist is missing", line);
		}
		checkKeyWord(4, Intern.parseElt_cruise_project, line);
		return cr;
	}

	/**
	 * 'Regional Archiving=' and centre code, 'Availability=' and P, L or C.
	 */
	public Cruise checkLine5(String line, Cruise cr) throws MedatlasReaderException {
		checkKeyWord(5, Intern.parseElt_cruise_archivingCentre, line);
		// The archiving centre is checked twice: first its keyword, then a value length of exactly
		// 2.
		if (read(Intern.parseElt_cruise_archivingCentre, line).length() != 2) {
			error(5, "a 2-character archiving centre code is expected", line);
		}
		checkKeyWord(5, Intern.parseElt_cruise_availability, line);
		// matches needs the whole trimmed value to be a single P, L or C, so "" and "PL" both
		// fail.
		if (!read(Intern.parseElt_cruise_availability, line).matches("[PLC]")) {
			error(5, "the availability must be P, L or C", line);
		}
		return cr;
	}

	/**
	 * 'Data Type=' code (C77) 'n=' number 'QC=' Y or N.
	 * 
	 * @throws MedatlasReaderException if the line is not a data type line or the code is not in C77
	 */
	public DataType checkDataType(String line) throws MedatlasReaderException {
		ParseElement type = prop.getParseElement(Intern.parseElt_cruise_dataType);
		String code = type.readValue(line);
		// Unlike the format checks, this one and the C77 check below always throw, whatever strict
		// is. The keyword must be at the very start of the line, not just somewhere before the
		// field, and the trimmed code must be exactly 3 characters.
		if (!line.startsWith(type.getKeyWord()) || code.length() != 3) {
			logger.error("Cruise header: a data type line is expected: " + line);
			throw new MedatlasReaderException("Cruise header: a data type line is expected: " + line);
		}
		if (!isTerm(code, "C77")) {
			logger.error("Cruise header: data type " + code + " not found in the C77 list");
			throw new MedatlasReaderException("data type " + code + " not found in the C77 list");
		}
		// lineNb 0 makes error leave the line number out of its message.
		checkKeyWord(0, Intern.parseElt_cruise_dataTypeNumber, line);
		// "\\d+" accepts leading zeros but rejects an empty field, since readValue trims blanks
		// away.
		if (!read(Intern.parseElt_cruise_dataTypeNumber, line).matches("\\d+")) {
			error(0, "the number of profiles of the data type must be a number", line);
		}
		checkKeyWord(0, Intern.parseElt_cruise_dataTypeQC, line);
		if (!read(Intern.parseElt_cruise_dataTypeQC, line).matches("[YN]")) {
			error(0, "the QC of the data type must be Y or N", line);
		}
		return new DataType(code);
	}

	/**
	 * The keyword line must be 'COMMENT'.
	 * 
	 * @return the line, to be added to the cruise comment
	 */
	public String checkComment(String line, boolean isKeywordLine, int blockIndex) throws MedatlasReaderException {
		if (isKeywordLine && !line.startsWith(prop.getParseElement(Intern.parseElt_cruise_comment).getKeyWord())) {
			error(blockIndex + 1, "the COMMENT keyword is expected", line);
		}
		// The line is returned unchanged even after a logged error, so lenient mode keeps it in
		// the comment.
		return line;
	}

	public boolean isBodcTermError() {
		return bodcTermError;
	}

	private String read(String element, String line) {
		// An element name missing from the layout throws IllegalArgumentException, which is
		// unchecked and not caught here.
		return prop.getParseElement(element).readValue(line);
	}

	private void checkKeyWord(int lineNb, String element, String line) throws MedatlasReaderException {
		ParseElement elt = prop.getParseElement(element);
		if (!elt.hasKeyWord(line)) {
			error(lineNb, "keyword '" + elt.getKeyWord() + "' expected", line);
		}
	}

	private LocalDate date(String value, String line) throws MedatlasReaderException {
		try {
			// An empty field, as read from a short line, also ends in DateTimeParseException and
			// is reported like any bad date.
			return LocalDate.parse(value, CRUISE_DATE);
		} catch (DateTimeParseException e) {
			error(2, "invalid date " + value + ", DD/MM/YYYY expected", line);
			// The null is seen only in lenient mode; in strict mode error has already thrown.
			return null;
		}
	}

	/**
	 * A failed lookup counts as an unknown term.
	 */
	private boolean isTerm(String code, String list) {
		try {
			// A null label means the code is not in the list. Only SismerToolsException is caught,
			// and its message goes to debug level, so a lookup that cannot complete appears in the
			// error log as an unknown code.
			return ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(code, list) != null;
		} catch (SismerToolsException e) {
			logger.debug(e.getMessage());
			return false;
		}
	}

	/**
	 * @param lineNb the line of the cruise header, 0 for a data type line
	 */
	private void error(int lineNb, String msg, String line) throws MedatlasReaderException {
		String text = "Cruise header" + (lineNb > 0 ? " line " + lineNb : "") + ": " + msg + ": " + line;
		if (strict) {
			throw new MedatlasReaderException(text);
		}
		// In lenient mode the problem is only logged and the calling check carries on with the
		// next field.
		logger.error(text);
	}
}
