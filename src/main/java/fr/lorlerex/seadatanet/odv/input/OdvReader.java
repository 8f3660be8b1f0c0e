/*
 * Turns an ODV file into an SdnModel, using one shared ODVFile cursor. readHeader walks the //
 * lines, collecting parameter mappings, reference rows and free comments. It then checks the
 * column header row and builds one Parameter per data column. The classic validator reads the data
 * rows from the line readHeader returns. Header problems are logged and set a flag passed to the
 * OdvValidator. Only an unreadable file, a missing or malformed column header row, or a validation
 * exception aborts the constructor.
 */
package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.validator.OdvSpecificValidatorClassic;
import fr.lorlerex.seadatanet.odv.input.validator.OdvValidator;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNReferenceEmptyUriException;
import fr.lorlerex.sismer_tools.seadatanet.SDNReferenceParser;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Reads and checks an ODV SeaDataNet file. The constructor reads the header (comments, SDN
 * references, SDN_parameter_mapping block and column header row) into the model, then validates
 * every data row with the classic ODV validator, which adds the cruises, stations and input type
 * to the model. Problems are logged; {@link #getValidator()} tells whether any was found. The
 * vocabularies are taken from the ExternalResourcesManager, which must be set up first.
 */
public class OdvReader {
	private static final Logger logger = LogManager.getLogger(OdvReader.class);

	private static final String COMMENT = "//";
	private static final String MAPPING_START = "//SDN_parameter_mapping";
	private static final String TEXT_SUFFIX = ":INDEXED_TEXT";
	private static final String QUALITY_PREFIX = "QV:";
	/**
	 * Splits "TEMP [degC]" into group 1 "TEMP" and group 2 "degC". The lazy name group and the \s*
	 * keep the space before the bracket out of the name.
	 */
	private static final Pattern NAME_AND_UNIT = Pattern.compile("^(.*?)\\s*\\[(.*)\\]$");

	private final Format format;
	private final ODVFile inputFile;
	private final SdnModel model = new SdnModel();
	private final OdvValidator validator;
	/**
	 * Every call to error sets this flag; it is read once, after readHeader, when the OdvValidator
	 * is built.
	 */
	private boolean headerErrors = false;

	/**
	 * Reads and checks the file.
	 * 
	 * @param path
	 *            path of the ODV file
	 * @param format
	 *            its format; only {@link Format#ODV_SDN} has a validator
	 * @throws OdvException
	 *             if the file cannot be read or has no column header row
	 * @throws OdvUnsupportedFormatException
	 *             for another format
	 */
	public OdvReader(String path, Format format) throws OdvException, OdvUnsupportedFormatException {
		if (format != Format.ODV_SDN) {
			throw new OdvUnsupportedFormatException(MessagesODV.NOT_IMPLEMENTED_FORMAT + " " + format);
		}
		this.format = format;
		logger.info("read file: " + path);
		this.inputFile = new ODVFile(path);
		// readHeader must run first: it fills the parameters that rows are checked against and
		// leaves the cursor on the first data row.
		int startDataPosition = readHeader();
		OdvSpecificValidatorClassic classic = new OdvSpecificValidatorClassic(model, inputFile, format);
		try {
			classic.validate(startDataPosition);
		} catch (VocabularyException | SismerToolsException | SDNXLinkException e) {
			throw new OdvException(e);
		}
		this.validator = new OdvValidator(classic, headerErrors);
	}

	/**
	 * Reads the header lines up to the column header row and moves to the first data row.
	 * 
	 * @return the line number of the first data row, -1 when there is none
	 */
	private int readHeader() throws OdvException {
		SdnVocabularyManager vocabulary = getVocabularyManager();
		Map<String, SDNMappingParameter> mappings = new HashMap<String, SDNMappingParameter>();
		StringBuilder comments = new StringBuilder();
		boolean inMapping = false;
		boolean vocabV1 = false;
		String line = inputFile.getNextLine();
		// The header is the run of lines starting with //; the first line without it is taken as
		// the column header row.
		while (line != null && line.startsWith(COMMENT)) {
			String content = line.substring(COMMENT.length());
			// Inside a mapping block, only lines whose text begins with <subject> are parsed. This
			// test comes first, so a mapping line never falls to the comment branch.
			if (inMapping && content.trim().startsWith("<subject>")) {
				try {
					SDNMappingParameter mapping = SDNMappingParameter.parse(content);
					mappings.put(mapping.getSubject(), mapping);
					vocabV1 = vocabV1 || mapping.isVocabV1();
				} catch (SismerToolsException e) {
					error(MessagesODV.ERROR_PARSE_SEMANTIC_HEADER + " " + e.getMessage());
				}
			} else if (line.startsWith(MAPPING_START)) {
				inMapping = true;
			} else if (inMapping && content.trim().isEmpty()) {
				// the bare "//" ends the mapping block
				inMapping = false;
			} else {
				// Any other line ends a mapping block. A block is therefore the
				// //SDN_parameter_mapping line plus the <subject> lines right after it.
				inMapping = false;
				if (SDNReferenceParser.isSdnReferencesRow(content)) {
					readReference(content);
				} else {
					if (comments.length() > 0) {
						comments.append(System.getProperty("line.separator"));
					}
					comments.append(content);
				}
			}
			line = inputFile.getNextLine();
		}
		if (line == null) {
			throw new OdvException(MessagesODV.ERROR_PARSE_COLUMN_HEADER_ROW + " " + inputFile.getName());
		}
		if (comments.length() > 0) {
			model.setComments(comments.toString());
		}
		if (vocabV1) {
			logger.warn(MessagesODV.MAPPING_IS_VOCAB_V1);
		}
		// An empty mapping set is logged as a header error, but reading goes on; every data column
		// will then also be reported as unmapped.
		if (mappings.isEmpty()) {
			error(MessagesODV.ERROR_PARSE_SEMANTIC_HEADER_START_PARAM);
		}
		readColumns(line.split("\t"), mappings, vocabulary);
		// This reads past the column header row. If nothing follows, -1 tells the validator there
		// are no data rows; otherwise the counter, which includes blank lines, gives the first
		// data row's line number.
		if (inputFile.getNextLine() == null) {
			return -1;
		}
		return inputFile.getIndiceLine();
	}

	private static SdnVocabularyManager getVocabularyManager() throws OdvException {
		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();
		// A null manager becomes an OdvException before any line of the file is read.
		if (erm == null) {
			throw new OdvException(MessagesODV.VOCAB_LOAD_ERROR + " ExternalResourcesManager is not initialised");
		}
		return erm.getSdnVocabularyManager();
	}

	private void readReference(String content) {
		try {
			model.getSdnXLinkList().add(SDNReferenceParser.parseReferenceRow(content));
		} catch (SDNReferenceEmptyUriException e) {
			logger.debug("SDN Reference has no URI. It will be ignored - line " + inputFile.getIndiceLine());
		} catch (SDNXLinkBODCException e) {
			error(MessagesODV.bodcErrorInReference + " Line " + inputFile.getIndiceLine());
		} catch (Exception e) {
			error("invalid SDN Reference line " + inputFile.getIndiceLine() + ": " + e.getMessage());
		}
	}

	/**
	 * Checks the metadata columns and builds a parameter for each data column with its mapping.
	 */
	private void readColumns(String[] columns, Map<String, SDNMappingParameter> mappings,
			SdnVocabularyManager vocabulary) throws OdvException {
		int nbMetadata = ODVFile.COLUMNS_HEADER.length;
		// At least one column must follow the metadata columns, and each metadata column must
		// match by both name and position, with any unit in brackets ignored. A mismatch aborts
		// reading.
		if (columns.length <= nbMetadata) {
			throw new OdvException(MessagesODV.ERROR_PARSE_COLUMN_HEADER_ROW + " Line " + inputFile.getIndiceLine());
		}
		for (int i = 0; i < nbMetadata; i++) {
			if (!columnName(columns[i].trim()).equals(ODVFile.COLUMNS_HEADER[i].getName())) {
				throw new OdvException(MessagesODV.ERROR_PARSE_COLUMN_HEADER_ROW + " Line " + inputFile.getIndiceLine()
						+ ": '" + ODVFile.COLUMNS_HEADER[i].getName() + "' expected, found '" + columns[i] + "'");
			}
		}
		Map<String, Integer> p01Counts = new HashMap<String, Integer>();
		Parameter previous = null;
		for (int i = nbMetadata; i < columns.length; i++) {
			String column = columns[i].trim();
			// A QV: column is the quality column of the data column just before it. A second QV:
			// column for the same parameter is ignored, and a QV: column after a skipped or
			// unmapped column is dropped, because previous is then null.
			if (column.startsWith(QUALITY_PREFIX)) {
				if (previous != null && previous.getQualityColumnIndex() < 0) {
					previous.setQualityColumnIndex(i);
				}
				continue;
			}
			previous = null;
			if (column.isEmpty()) {
				continue;
			}
			Parameter param = new Parameter();
			param.setColumnIndex(i);
			param.setCodeLocal(columnName(column));
			param.setParameterType(
					column.endsWith(TEXT_SUFFIX) ? Parameter.ParameterType.TEXT : Parameter.ParameterType.NUMERIC);
			// Mappings are keyed by subject and matched against the column name with its unit and
			// suffix removed.
			SDNMappingParameter mapping = mappings.get(param.getCodeLocal());
			if (mapping == null) {
				error(MessagesODV.VOCAB_MAPPING_NOT_FOUND + " Column '" + param.getCodeLocal() + "'");
				continue;
			}
			if (!setCodes(param, mapping, vocabulary)) {
				continue;
			}
			// Columns that share a P01 code get distinct names: for code X, the first is named X,
			// the second X_2 and the third X_3. This matters because values are keyed by unique
			// name.
			Integer count = p01Counts.merge(param.getCodeP01(), 1, Integer::sum);
			param.setUniqueName(count == 1 ? param.getCodeP01() : param.getCodeP01() + "_" + count);
			// Keys run 0, 1, 2 in the order columns are accepted; the file column index is kept in
			// the Parameter itself.
			model.getParameters().put(model.getParameters().size(), param);
			previous = param;
		}
	}

	/**
	 * Column name without its unit or text suffix.
	 */
	private static String columnName(String column) {
		// This suffix test comes first, so "NAME:INDEXED_TEXT" loses its suffix and is never
		// matched against the unit pattern. A name with neither a suffix nor a unit keeps its
		// whole text.
		if (column.endsWith(TEXT_SUFFIX)) {
			return column.substring(0, column.length() - TEXT_SUFFIX.length()).trim();
		}
		Matcher m = NAME_AND_UNIT.matcher(column);
		return m.matches() ? m.group(1) : column;
	}

	/**
	 * Sets the vocabulary codes (replacing deprecated ones), labels and URNs of a parameter.
	 * 
	 * @return false when its P01 or P06 term is unknown
	 */
	private boolean setCodes(Parameter param, SDNMappingParameter mapping, SdnVocabularyManager vocabulary) {
		String column = param.getCodeLocal();
		try {
			// P01 and P06 are required: a failure on either logs the column and drops it. Failures
			// on L22 or L33 below are logged, but the parameter is kept.
			param.setCodeP01(termToUse(mapping.getObject(), "P01", column, vocabulary));
			param.setLabelP01(vocabulary.getLabel(param.getCodeP01(), "P01"));
		} catch (Exception e) {
			error(MessagesODV.ERROR_OBJECT_PARAMETER_NOT_FOUND + " Column '" + column + "': " + mapping.getObject());
			return false;
		}
		try {
			param.setCodeP06(termToUse(mapping.getUnit(), "P06", column, vocabulary));
			param.setLabelP06(vocabulary.getLabel(param.getCodeP06(), "P06"));
		} catch (Exception e) {
			error(MessagesODV.ERROR_UNIT_PARAMETER_NOT_FOUND + " Column '" + column + "': " + mapping.getUnit());
			return false;
		}
		param.setObjectURN(SDNMappingParameter.SEMANTIC_HEADER_SDN_P01 + param.getCodeP01());
		param.setUnitURN(SDNMappingParameter.SEMANTIC_HEADER_SDN_P06 + param.getCodeP06());
		try {
			param.setInstrument_L22_code(termToUse(mapping.getInstrument(), "L22", column, vocabulary));
			param.setFall_rate_L33_code(termToUse(mapping.getFall_rate(), "L33", column, vocabulary));
		} catch (Exception e) {
			error("Unknown L22 or L33 term for column '" + column + "': " + e.getMessage());
		}
		return true;
	}

	/**
	 * @return the code, or the code replacing it when the vocabulary says it is deprecated
	 */
	private static String termToUse(String code, String list, String column, SdnVocabularyManager vocabulary)
			throws VocabularyException, SismerToolsException {
		// An empty code is returned unchanged, without a vocabulary lookup.
		if (code.isEmpty()) {
			return code;
		}
		String replacement = vocabulary.getReplacedByCode(code, list);
		// Only one step of replacement is followed; a replacing code that is itself deprecated is
		// returned as it is.
		if (replacement == null) {
			return code;
		}
		logger.warn(MessageFormat.format(MessagesODV.bodcReplacement, list, code, replacement, column));
		return replacement;
	}

	/**
	 * Every header problem passes through here, so it is both logged and recorded in headerErrors.
	 */
	private void error(String message) {
		logger.error(message);
		headerErrors = true;
	}

	/**
	 * @return the model: header, parameters, and the cruises and stations read
	 */
	public SdnModel getModel() {
		return model;
	}

	/**
	 * @return the file, its cursor where validation left it
	 */
	public ODVFile getInputFile() {
		return inputFile;
	}

	public Format getFormat() {
		return format;
	}

	/**
	 * @return the result of the check, holding the specific validator
	 */
	public OdvValidator getValidator() {
		return validator;
	}
}
