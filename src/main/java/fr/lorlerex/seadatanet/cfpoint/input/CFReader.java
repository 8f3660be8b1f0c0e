/*
 * Opens a netCDF point-data file, works out which of four supported layouts it uses from its
 * global attributes, and can validate it into a metadata model and a per-station data model. The
 * constructor runs the sequence open, detect, validate. The model and dataModel fields stay null
 * when validation is skipped, fails, or the file is EGO glider data, so readAllReferences, the CDI
 * lookups and print depend on a successful validating construction. print passes this reader to an
 * ODV or CF writer and turns the stations that writer reports into coupling records. The open
 * NetcdfFile belongs to this reader and is released through close.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.validation.CFPointValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.EGOGliderValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.HFRadarValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.Validator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.ValidatorData;
import fr.lorlerex.seadatanet.cfpoint.output.CFWriter;
import fr.lorlerex.seadatanet.cfpoint.output.ODVWriter;
import fr.lorlerex.seadatanet.cfpoint.output.Writer;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.Version;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class CFReader {

	private static final Logger logger = LogManager.getLogger(CFReader.class);

	protected BufferedReader bufferedReader = null;

	/**
	 * Path handed to NetcdfFile.open; the reader keeps no other handle on the source.
	 */
	private String inputFilePath;

	/** NetCdf input file */
	private NetcdfFile inputFile;

	/** String array of Cruise references **/
	private ArrayChar cfCruiseRefs;

	/**
	 * Chosen from the detected format in validate; stays null when the reader is built without
	 * validation.
	 */
	private Validator validator;

	/** CF model **/
	private CFModel model;

	/**
	 * Per-station data (CDI ids, EDMO codes, added references) produced by validateData, used for
	 * CDI lookups and reference building.
	 */
	private CFDataModel dataModel;

	/**
	 * Validates by default, so validation runs before the reader is handed out.
	 */
	public CFReader(String inputFilePath) throws FileNotFoundException, CFPointException {
		this(inputFilePath, true);
	}

		

	/**
	 * Opening and detection run here with info logging off; the public detectInputFormat() logs
	 * instead.
	 */
	public CFReader(String inputFilePath, boolean validate) throws FileNotFoundException, CFPointException {
		
		this.inputFilePath = inputFilePath;
			
		initInputFile(validate, false);
	}


	/**
	 * Delegates to dataModel, which is null unless data validation succeeded.
	 */
	public List<String> getInputFileCdiIdList() {
		return dataModel.getInputFileCdiIdList();
	}

	public boolean containsCdi(String cdi) {
		return dataModel.containsCdi(cdi);
	}

	/**
	 * Opens first, then detects. An open failure is logged and wrapped in CFPointException; a
	 * detection failure closes the file before rethrowing.
	 */
	private void initInputFile(boolean validate, boolean withInfoLog) throws CFPointException {
		try {
			inputFile = NetcdfFile.open(inputFilePath);
			logger.debug(inputFile.getFileTypeVersion());
			logger.debug(inputFile.getFileTypeId());
			logger.debug(inputFile.getFileTypeDescription());
		} catch (IOException e1) {
			logger.error("error opening input file");
			throw new CFPointException("error opening input file", e1);
		}
		CFModel.NETCDF_FORMAT format;
		try {
			format = detectInputFormat(withInfoLog);
		} catch (CFPointException e) {
			// the caller gets no reader to close
			close();
			throw e;
		}
		// Reached only with a recognised format, because an unrecognised file has already thrown.
		if (validate) {
			validate(format);
		}
	}
	
	private void initInputFile(boolean validate) throws CFPointException {
		initInputFile(validate, true);
	}
	
	private void initInputFile() throws CFPointException {
		initInputFile(true);
	}

	/**
	 * Detect the input file format
	 * @return detected input file format
	 * @throws CFPointException
	 */
	public CFModel.NETCDF_FORMAT detectInputFormat() throws CFPointException {
		return detectInputFormat(true);
	}
	
	/**
	 * Checks attributes in priority order. An EGO glider data type with format_version at least
	 * 1.2 wins outright. Otherwise a recognised or blank feature type marks CF point, refined to
	 * CFPointFromEGOGlider when source equals "Glider observation". Otherwise a site code
	 * containing "HFR" marks HF radar, and anything else throws.
	 */
	public CFModel.NETCDF_FORMAT detectInputFormat(boolean withInfoLog) throws CFPointException {
		CFModel.NETCDF_FORMAT netCdfFormat = null;
		Attribute dataType = inputFile.findGlobalAttribute(ParameterNames.DATA_TYPE);
		if (dataType != null && dataType.getStringValue() != null) {
			// EGO GLIDER
			if (dataType.getStringValue().equals("EGO glider time-series data")) {
				// An EGO file whose version is missing or compares below 1.2 does not fail here:
				// it only warns and falls through to the CF point checks.
				Attribute formatVersion = inputFile.findGlobalAttribute(ParameterNames.FORMAT_VERSION);
					if (formatVersion != null && formatVersion.getStringValue() != null) {
						Version version = new Version(formatVersion.getStringValue());
						Version minVersion = new Version("1.2");
						if (version.compareTo(minVersion) >= 0) {
							if (withInfoLog) {
								logger.info("Detected input format: NetCDF EGO glider time-series data version " + version.get() + ". Make sure that the format is valid using the EGO format checker (https://doi.org/10.17882/45538)");
							}
							return CFModel.NETCDF_FORMAT.EGOGlider;
						}
						else {
							logger.warn("The EGO format is '" + version.get() + "' (value read into :format_version), please upgrade it to minimum '" + minVersion.get() + "'.");
						}
					}
			}
		}
		// CF POINT
		Attribute featureType = inputFile.findGlobalAttribute(ParameterNames.FEATURE_TYPE);
		if (featureType != null) {
			if (featureType.getStringValue() != null) {
				// Matched case-insensitively after trimming, so " Profile " counts as profile.
				if (featureType.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.profile.toString())
						|| featureType.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.timeSeries.toString())
						|| featureType.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.trajectory.toString())
						|| featureType.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.trajectoryProfile.toString())
						|| featureType.getStringValue().trim().equalsIgnoreCase(CFModel.FEATURE_TYPE.timeSeriesProfile.toString())) {
					if (withInfoLog) {
						logger.info("Input file seems to be a CFPoint file of type " + featureType.getStringValue());
					}
					netCdfFormat = CFModel.NETCDF_FORMAT.CFPoint;
				}
				else {
					// A present but blank attribute still counts as CF point. Any other unknown
					// value leaves the format null and falls through to the HF radar check.
					if (featureType.getStringValue().trim().isEmpty()) {
						if (withInfoLog) {
							logger.info("Input file seems to be a CFPoint file but feature_type global attribute is empty");
						}
						netCdfFormat = CFModel.NETCDF_FORMAT.CFPoint;
					}
				}
			}
		}
		// CF POINT generated from EGO GLIDER
		if (netCdfFormat == CFModel.NETCDF_FORMAT.CFPoint) {
			Attribute source = inputFile.findGlobalAttribute(ParameterNames.SOURCE);
			if (source != null) {
				if (source.getStringValue() != null) {
					if (source.getStringValue().equals("Glider observation")) {
						if (withInfoLog) {
							logger.info("Input file seems to be a CFPoint file generated from a EGO file");
						}
						return CFModel.NETCDF_FORMAT.CFPointFromEGOGlider;
					}
				}
			}
			return netCdfFormat;
		}
		else {
			// HFRadar
			Attribute siteCode = inputFile.findGlobalAttribute(ParameterNames.SITE_CODE);
			if (siteCode != null) {
				if (siteCode.getStringValue() != null && siteCode.getStringValue().contains("HFR")) {
					if (withInfoLog) {
						logger.info("Input file seems to be a HFRadar file");
					}
					return CFModel.NETCDF_FORMAT.HFRadar;
				}
			}
		}
		// Not a supported format
		throw new CFPointException("Unrecognized netCDF format");
	}

	/**
	 * For EGO glider files the validator is created, but neither validate nor validateData runs,
	 * so model and dataModel stay null.
	 */
	private void validate(CFModel.NETCDF_FORMAT inputFormat) {
		if (inputFormat == CFModel.NETCDF_FORMAT.CFPoint || inputFormat == CFModel.NETCDF_FORMAT.CFPointFromEGOGlider) {
			validator = new CFPointValidator(inputFile);
		}
		else if (inputFormat == CFModel.NETCDF_FORMAT.HFRadar) {
			validator = new HFRadarValidator(inputFile);
		}
		else if (inputFormat == CFModel.NETCDF_FORMAT.EGOGlider) {
			validator = new EGOGliderValidator(inputFile);
		}
		if (!(validator instanceof EGOGliderValidator)) {
			// A failure in metadata validation or in reading the cruise array is flagged on the
			// validator instead of thrown, so data validation still runs. model stays null only if
			// validate itself threw.
			try {
				model = validator.validate();
				readCFCruiseRefArray();
			} catch (Exception e) {
				logger.error("Error validating some metadata");
				validator.setHasErrors();
			}
			// Data errors are only logged; dataModel then stays null.
			try {
				dataModel = validator.validateData();
			} catch (CFPointException e) {
				logger.error("Error validating some data");
			}
		}
	}
	
	/**
	 * Clears the references held by the validation reader, then rebuilds them for the given
	 * station indexes. SDN X links in the file take precedence. Otherwise any SDN references are
	 * read and a CDI and a ship reference are added for each station. Needs model and validator,
	 * so it works only after validation.
	 */
	public void readAllReferences(int indexes[], List<String> cdiList) throws CFPointException, IOException, SismerToolsException, SDNXLinkException, SDNXLinkBODCException {
		validator.getValidationReader().reinitReferences();
		if (model.hasSDNXLinks()) {
			validator.getValidationReader().readSDNXLink(indexes, cdiList, ValidatorData.REFERENCES_CHECK_TYPE.CONVERSION);
		} else {
			if (model.hasSDNReferences()) {
				validator.getValidationReader().readSDNReferences(indexes, ValidatorData.REFERENCES_CHECK_TYPE.CONVERSION);
			}
			addAutomaticallyMissingReferences(indexes);
		}
	}

	/**
	 * Adds a CDI reference and a ship reference for each given station index.
	 * @param indexes station indexes
	 * @throws SDNXLinkBODCException
	 */

	private void addAutomaticallyMissingReferences(int indexes[]) throws SDNXLinkException, SDNXLinkBODCException {
		// Each entry indexes the CDI id and EDMO arrays of dataModel; the EDMO is read as a short
		// and widened to int.
		for(int stNb=0 ; stNb < indexes.length ; stNb++) {
			SdnXLinkReference refCDI = new SdnXLinkReference();
			String cdi = (dataModel.getCfCdiIds().getString(indexes[stNb]));
			int edmo = dataModel.getCfEdmos().getShort(indexes[stNb]);
			try {
				refCDI.setAsCdi(edmo, cdi, true);
			} catch (SDNXLinkBODCException e1) {
				throw e1;
			}
			dataModel.addReferenceAdded(indexes[stNb], refCDI);
			// Added after the CDI reference, so for each station the CDI reference comes first in
			// the added list.
			try {
				SdnXLinkReference refSHIP = new SdnXLinkReference();
				refSHIP.setAsShipReference(model.getShipCode());
				dataModel.addReferenceAdded(indexes[stNb], refSHIP);
			} catch (Exception e) {
				// The ship code is optional: only a given code that fails is reported.
				if (model.getShipCode() != null) {
					logger.error("Error creating SDN SHIP code reference: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Linear scan that returns the first position whose string equals cdiId, or -1 when nothing
	 * matches or an access fails. For example, ids [A, B, C] with cdiId B stop the loop at 1.
	 */
	public int getNCCDIIdIndex(String cdiId, ArrayChar cFCdiIds) {
		int index = 0;
		boolean find = false;
		try { 
			while(index < cFCdiIds.getSize() && !find) {
				String local_cdiId = cFCdiIds.getString(index);
				if (local_cdiId.equals(cdiId)) {
					find = true;
				}
				else {
					index++;
				}
			}
		} catch(Exception e) { // > IndexOutOfBoundsException & NPE
			logger.error("Can't find local cdi Id " + cdiId + " in CF file " + inputFile.getLocation());
			return -1;
		}
		if (!find) {
			logger.error("Can't find local cdi Id " + cdiId + " in CF file " + inputFile.getLocation());
			return -1;
		}
		return index;
	}
	
	/** Read all CF references for cruise
	 * @throws CFPointException **/
	private void readCFCruiseRefArray() throws CFPointException {

		// Reads the variable across its full shape into cfCruiseRefs; the cast needs a char-typed
		// variable.
		Variable varCruise = inputFile.findVariable(ParameterNames.SDN_CRUISE);
		int origin[] = null;
		int shape[] = varCruise.getShape();

		try {
			cfCruiseRefs = (ArrayChar) varCruise.read(origin, shape);
		} catch (IOException e) {
			logger.error(e.getClass().getName() + "\r\n" + e);
			throw new CFPointException(e.getClass().getName(), e);
		} catch (InvalidRangeException e) {
			logger.error(e.getClass().getName() + "\r\n" + e);
			throw new CFPointException(e.getClass().getName(), e);
		}
	}

	/**
	 * True only when the axis attribute is exactly "Z".
	 */
	private boolean isVariableZAxis(Variable var) {

		Attribute axis = var.findAttribute(ParameterNames.AXIS);
		if (axis != null) {
			if (axis.getStringValue().equals("Z")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches only when the short name equals the whole ancillary variable attribute of the
	 * model's Z coordinate, so an attribute listing several names never matches.
	 */
	private boolean isVariableZAxisQc(Variable var) {

		Variable zVar = getZVariableFromModel();
		if (zVar == null) {
			return false;
		}

		Attribute qcNameAttribute = zVar.findAttribute(ParameterNames.ANCILLARY_VARIABLE);

		String varName = var.getShortName();

		if (qcNameAttribute != null && varName != null) {
			String qcName = qcNameAttribute.getStringValue();
			if (qcName.equals(varName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first coordinate variable with axis Z in the map's iteration order, or null.
	 * Needs model to be set.
	 */
	private Variable getZVariableFromModel() {

		for (Map.Entry<String, Variable> entry : this.getModel().getCoordVars().entrySet()) {
			Variable var = entry.getValue();

			if (isVariableZAxis(var)) {
				return var;
			}
		}

		return null;
	}

	/**
	 * Tells whether the variable holds any value other than its fill value across the given
	 * stations. Bottom depth, the Z axis, the Z axis QC and any variable without a fill value
	 * always count as holding data. Values are compared as strings, so a numeric fill of -999.0
	 * matches only elements whose toString is exactly "-999.0".
	 */
	public boolean isVariableContainData(Variable var, int indexes[]) throws CFPointException {

		if (var.getName().equals(ParameterNames.SDN_BOT_DEPTH)) {
			return true;
		}
		if (isVariableZAxis(var) || isVariableZAxisQc(var)) {
			return true;
		}

		boolean contain = false;

		Attribute fillValueAtt = var.findAttribute(ParameterNames.FILLVALUE);
		String fillValue = "";
		if (fillValueAtt != null) {

			if (fillValueAtt.isString()) {
				fillValue = fillValueAtt.getStringValue();
			} else {
				fillValue = fillValueAtt.getNumericValue().toString();
			}

			// Narrows the first dimension to one row at each station. For example, shape [10, 50]
			// with index 3 reads origin [3, 0] and shape [1, 50]. A scalar variable is read whole
			// for every index.
			int shape[] = var.getShape();
			int origin[] = new int[shape.length];
			for(int index : indexes) {
				if (origin.length > 0) {
					shape[0] = 1;
					origin[0] = index;
				}
				try {
					Array inValues = var.read(origin, shape);

					IndexIterator inIter = inValues.getIndexIterator();

					// Scanning stops at the first non-fill element, but the outer loop still reads
					// the remaining stations.
					while (inIter.hasNext() && !contain) {
						if (!inIter.getObjectNext().toString().equals(fillValue)) {
							contain = true;
						}
					}
				} catch (IOException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				} catch (InvalidRangeException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				}
			}
		} else {
			contain = true;
		}
		return contain;
	}

	/**
	 * Replaces the variable's start_date and end_date attributes with the earliest and latest TIME
	 * values over the given stations, read one slice per station as in isVariableContainData. A
	 * missing TIME variable throws.
	 */
	private void updateCruiseDate(Variable var, int indexes[]) throws CFPointException {

		Variable times = inputFile.findVariable(ParameterNames.TIME);
		if (times != null) {

			int shape[] = times.getShape();
			int origin[] = new int[shape.length];

			double minTime = Double.MAX_VALUE;
			double maxTime = Double.MIN_VALUE;
			for(int index : indexes) {
				if (origin.length > 0) {
					shape[0] = 1;
					origin[0] = index;
				}
				try {
					Array timeValues = times.read(origin, shape);
					IndexIterator timeIter = timeValues.getIndexIterator();
					while (timeIter.hasNext()) {

						// getDoubleNext advances and getDoubleCurrent rereads the same element, so
						// both bounds see each value exactly once.
						minTime = Math.min(minTime, timeIter.getDoubleNext());
						maxTime = Math.max(maxTime, timeIter.getDoubleCurrent());
					}
				} catch (IOException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				} catch (InvalidRangeException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				}
			}

			// Both bounds go through the same conversion and pattern, so start and end stay in one
			// representation.
			long LNewStartDate = DateTools.julianChronologicalToLongUTC(minTime);
			long LNewEndDate = DateTools.julianChronologicalToLongUTC(maxTime);

			String SNewStartDate = DateTools.getUTCLongAsString(LNewStartDate, "yyyy-MM-dd'T'HH:mm:ssXXX");
			String SNewEndDate = DateTools.getUTCLongAsString(LNewEndDate, "yyyy-MM-dd'T'HH:mm:ssXXX");

			Attribute startDate = var.findAttribute("start_date");
			Attribute endDate = var.findAttribute("end_date");

			// Attributes are replaced, not edited: the old ones are removed and new ones under the
			// same names are added. If either is missing, neither one is touched.
			if (startDate != null && endDate != null) {
				Attribute newStart = new Attribute(startDate.getName(), SNewStartDate);
				Attribute newEnd = new Attribute(endDate.getName(), SNewEndDate);

				var.remove(startDate);
				var.remove(endDate);

				var.addAttribute(newStart);
				var.addAttribute(newEnd);
			} else {
				logger.error("Unable to retrieve start_date or end_date attribute from " + var.getShortName() + " variable. Continue without update CRUISE dates.");
			}

		} else {
			String message = "Can't find TIME variable in file " + inputFile.getLocation();
			logger.error(message);
			throw new CFPointException(message);
		}
	}
	
	/**
	 * Also called from initInputFile when detection fails. An IO error is logged and wrapped in
	 * CFPointException.
	 */
	public void close() throws CFPointException {
		try {
			inputFile.close();
		} catch (IOException e) {
			logger.error(e);
			throw new CFPointException(e);
		}
	}

	public NetcdfFile getInputFile() {
		return inputFile;
	}
	
	/**
	 * Writes the selected stations with a writer for the requested format and returns one coupling
	 * record for each station the writer reports. modus is 1 for a single station and 3 for more,
	 * so three stations give three records with modus 3. Formats other than ODV_SDN and CFPOINT
	 * throw before anything is written.
	 */
	public List<CouplingRecord> print(List<String> cdiList, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion, String unitsTranslationFileName, Format format) throws CFPointException {
		Writer writer = null;
		List<CouplingRecord> couplingRecords = new ArrayList<CouplingRecord>();
		
		switch (format) {
		case ODV_SDN:
			writer = new ODVWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion);
			break;
		case CFPOINT:
			writer = new CFWriter(this, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion, unitsTranslationFileName);
			break;
		default:
			break;
		}
		
		if (writer == null) {
			throw new CFPointException("unrecognized output format: " + format);
		}
		try {

			writer.write(cdiList);
			int modus;
			modus = 1;
			if (writer.getStationsToWrite().size() > 1) {
				modus = 3;
			}
			for (final String cdi: writer.getStationsToWrite()) {
				CouplingRecord cr = new CouplingRecord(cdi, modus, format, outputFileAbsolutePath);
				couplingRecords.add(cr);
			}
	    logger.info("Print ended");
		}
		catch (Exception e) {
			logger.error("Print aborted");
			throw e;
		}

	    return couplingRecords;
	}


	/**
	 * Null when validation was skipped, validate threw, or the file is EGO glider data.
	 */
	public CFModel getModel() {
		return model;
	}


	/**
	 * Null when the reader was built without validation.
	 */
	public Validator getValidator() {
		return validator;
	}


	/**
	 * Null unless validateData succeeded.
	 */
	public CFDataModel getDataModel() {
		return dataModel;
	}

}
