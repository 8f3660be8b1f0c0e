/*
 * Converts the stations of a CF point-feature input, read through a CFReader, into one
 * tab-separated ODV text file. The constructor opens the output file. The public write method then
 * runs a fixed sequence: a parent check, a single-trajectory guard, "//" comment lines,
 * references, a scan of which geophysical variables hold data, SDN mapping lines, the three
 * column-header groups, and finally one data row per non-fill primary value of each selected
 * station. The scan fills hasNonDefaultValuesGlobal, which the mapping and header steps read, so
 * it must run before them. The writer is closed before write returns, or before it rethrows a
 * caught IOException or CFPointException.
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.FEATURE_TYPE;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Variable;

/**
 * ODV file writer
 */
public class ODVWriter extends Writer {

	/**
	 * Chooses how the time primary column of a time-series input is written. Only the time-series
	 * paths in writeSDNMapping, writePrimaryVarColumnHeader and writeData consult it.
	 */
	public enum DATETIME_PRIMVAR_FORMAT {

		/**
		 * ISO turns each chronological Julian day value into a "yyyy-MM-dd'T'HH:mm:ss.SSS" UTC
		 * string. JULIAN writes the raw day value under a Julian-date header and mapping.
		 */
		ISO, JULIAN

	}

	private static final Logger logger = LogManager.getLogger(ODVWriter.class);
	/**
	 * Opened by createOutputFile with ISO-8859-1 encoding and stays null until then. closeOutput
	 * checks for null before closing, and closing also flushes the buffered text.
	 */
	protected java.io.Writer outputFileWriter = null;

	private String originatorSoftwareName;

	private String originatorSoftwareVersion;

	/**
	 * Maps each geophysical variable name to whether it holds data in the selected stations.
	 * writeSDNMapping and writeDataColumnHeaders call get(name).booleanValue() without a null
	 * check, so the map must already hold an entry for every geophysical variable when they run.
	 */
	HashMap<String, Boolean> hasNonDefaultValuesGlobal;

	/**
	 * the format wanted by the user for the primary variable (z or t of the
	 * input file)
	 */
	private DATETIME_PRIMVAR_FORMAT dateTimePrimVarFormat;

	/**
	 * this constructor gives more flexibility
	 * 
	 * @param input
	 * @param outputFileAbsolutePath
	 * @param originatorSoftwareName
	 * @param originatorSoftwareVersion
	 * @param dateTimePrimVarFormat
	 *            : the user needs must take the decision. Remark: for
	 *            TimeSeries collection format, time dimension is the primary
	 *            dimension
	 * @throws CFPointException
	 */
	public ODVWriter(CFReader input, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion, DATETIME_PRIMVAR_FORMAT dateTimePrimVarFormat)
			throws CFPointException {
		// input is the inherited reader field; every later step takes its model, data model and
		// file from it.
		this.input = input;
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;

		// Because the enum has only two constants, just a null argument reaches the error branch.
		// In that case the error is logged and the field stays null instead of an exception being
		// thrown.
		if (dateTimePrimVarFormat != DATETIME_PRIMVAR_FORMAT.ISO && dateTimePrimVarFormat != DATETIME_PRIMVAR_FORMAT.JULIAN) {
			logger.error("Unrecognized DateTime format for timeseries primary variable: " + dateTimePrimVarFormat);
		} else {
			this.dateTimePrimVarFormat = dateTimePrimVarFormat;
		}
		// The file is created or truncated here, at construction. An instance therefore holds an
		// open file until write closes it.
		createOutputFile(outputFileAbsolutePath);
	}

	/**
	 * Constructor with param outputFile
	 * 
	 * @param outputFileAbsolutePath
	 * @param originatorSoftwareName
	 * @param originatorSoftwareVersion
	 * @throws CFPointException
	 */
	public ODVWriter(CFReader input, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion) throws CFPointException {
		// Delegates with ISO, so time-series time values are written as date strings by default.
		this(input, outputFileAbsolutePath, originatorSoftwareName, originatorSoftwareVersion, DATETIME_PRIMVAR_FORMAT.ISO);
	}

	@Override
	public void write(List<String> cdiList) throws CFPointException {
		// test compatibility ODV format
		try {
			// The parent check runs before anything is written. Its exception is rethrown
			// unwrapped, after the file is closed, so the message points at the input rather than
			// at the ODV output.
			super.write(cdiList);
		} catch (CFPointException e1) {
			// don't chain: let be clear that the ODV is not source of problem
			closeOutput();
			throw e1;
		}
		// A trajectory input with several CDIs is rejected when the selection is null or holds
		// more than one id. Example: a file with 3 trajectories passes with a one-id cdiList but
		// fails with null or with two ids.
		if (input.getModel().getFeature_type() == CFModel.FEATURE_TYPE.trajectory && input.getDataModel().getInputFileCdiIdList().size() > 1 && (cdiList == null || cdiList.size() > 1)) {
			closeOutput();
			throw new CFPointException("An ODV file can not contain more than one trajectory. Conversion aborted");
		}

		// The step order fixes the file layout: comments and references first, then the mapping
		// block, then one header line, then the rows. The header and row columns must line up one
		// for one.
		try {
			writeComments();
			writeReferences(cdiList);
			// first of all, before writing metadata and data of first station, detect for each global param if it exists or not in all stations and write comments and headers
			detectAllDefaultValuesParameters(stationsToWrite);
			// Must follow detectAllDefaultValuesParameters, because the mapping lines are filtered
			// by its flags.
			writeSDNMapping();
			writeMetadataColumnsHeaders();
			writePrimaryVarColumnHeader();
			writeDataColumnHeaders();
			writeData();
		} catch (IOException e1) {
			logger.error(e1.getMessage());
			closeOutput();
			throw new CFPointException("Unable to convert");
		} catch (CFPointException e1) {
			closeOutput();
			throw e1;
		}

		// The normal path closes the file last. Any failure while closing is rethrown with its
		// message only.
		try {
			closeOutput();
		} catch (Exception e) {
			throw new CFPointException(e.getMessage());
		}
	}

	/**
	 * Sets one flag per geophysical variable. The flag is TRUE when the reader reports that the
	 * variable contains data over this.indexes, which is the same call writeData uses to pick the
	 * variables it reads. This keeps the header columns and row columns identical.
	 */
	private void detectAllDefaultValuesParameters(List<String> stationsToWrite) throws CFPointException {
		this.hasNonDefaultValuesGlobal = new HashMap<String, Boolean>();
		for (Entry<String, Variable> entry : (input.getModel().getGeophysicalVars()).entrySet()) {
			Variable var = entry.getValue();
			// If a name repeats, the first entry seeds FALSE. Any later entry that reports data
			// can still raise the flag to TRUE, but nothing lowers it back.
			if (!this.hasNonDefaultValuesGlobal.containsKey(var.getName())) {
				this.hasNonDefaultValuesGlobal.put(var.getName(), Boolean.FALSE);
			}
			// read the values array of the variable
			if (this.input.isVariableContainData(var, this.indexes)) { // read data
				this.hasNonDefaultValuesGlobal.put(var.getName(), Boolean.TRUE);
			}
		}
	}

	/**
	 * For time series the depth value is not the primary column, so it gets its own column and QV
	 * pair ahead of the parameters. This matches the extra z/QC cells writeData puts after the
	 * time value.
	 */
	private void writeDataColumnHeaders() throws IOException, CFPointException {
		// write column headers; only the variables holding data get a column
		int nbParams = (int) this.hasNonDefaultValuesGlobal.values().stream().filter(Boolean::booleanValue).count();
		int cnt = 0;
		if (input.getModel().getFeature_type() == FEATURE_TYPE.timeSeries) {
			outputFileWriter.write(input.getModel().getzVar().getName() + " [" + getZvarP06UnitLabel() + "]");
			outputFileWriter.write("\t");
			outputFileWriter.write("QV:SEADATANET");
			outputFileWriter.write("\t");
		}
		for (Entry<String, Variable> entry : input.getModel().getGeophysicalVars().entrySet()) {
			try {
				Variable var = entry.getValue();
				if (this.hasNonDefaultValuesGlobal.get(var.getName()).booleanValue()) {
					DataType dataType = var.getDataType();
					String p01, p06, unit;
					p01 = var.findAttribute(ParameterNames.SDN_PARAMETER_URN).getStringValue();
					p01 = this.input.getModel().getTermToUse("P01", SDNTools.getCodeWithoutSdnPrefix(p01));
					p06 = var.findAttribute(ParameterNames.SDN_UOM_URN).getStringValue();
					p06 = this.input.getModel().getTermToUse("P06", SDNTools.getCodeWithoutSdnPrefix(p06));
					// The unit from the variable attribute is only a fallback.
					unit = entry.getValue().findAttribute(ParameterNames.SDN_UOM_NAME).getStringValue();
					// When the vocabulary lookup for the P06 code succeeds, its label replaces the
					// attribute unit. When it throws SismerToolsException, the stack trace is
					// printed and the attribute unit is kept.
					try {
						// get unit from sdn vocab manager
						unit = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(p06, "P06");
					} catch (SismerToolsException e) {
						e.printStackTrace();
						// keep cdl config file unit
					}
					// write parameter name and unit. if dataType is String, unit string must be "INDEXED_TEXT"
					if (dataType.isString()) {
						// String variables carry no bracketed unit. Their header uses the
						// ":INDEXED_TEXT" suffix instead.
						outputFileWriter.write(var.getName() + ":" + "INDEXED_TEXT");
					} else {
						outputFileWriter.write(var.getName() + " [" + unit + "]");
					}
					cnt++;
					outputFileWriter.write("\t");
					outputFileWriter.write("QV:SEADATANET");
					if (cnt < nbParams) {
						outputFileWriter.write("\t");
					}
				}
			} catch (IOException e) {
				throw e;
			}
		}
		try {
			// Ends the header line with the platform line separator, which every other line in the
			// file also uses.
			outputFileWriter.write(System.getProperty("line.separator"));
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Resolves the depth variable's unit label by mapping its P06 code through getTermToUse and
	 * the vocabulary manager. Unlike the parameter headers, a failed lookup here throws instead of
	 * falling back to the attribute unit.
	 */
	private String getZvarP06UnitLabel() throws CFPointException {
		String p01 = this.input.getModel().getzVar().findAttribute(ParameterNames.SDN_PARAMETER_URN).getStringValue();

		p01 = this.input.getModel().getTermToUse("P01", SDNTools.getCodeWithoutSdnPrefix(p01));
		String p06 = this.input.getModel().getzVar().findAttribute(ParameterNames.SDN_UOM_URN).getStringValue();

		p06 = this.input.getModel().getTermToUse("P06", SDNTools.getCodeWithoutSdnPrefix(p06));

		String unit = this.input.getModel().getzVar().findAttribute(ParameterNames.SDN_UOM_NAME).getStringValue();
		try {
			// get unit from sdn vocab manager
			unit = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(p06, "P06");
		} catch (SismerToolsException e) {
			throw new CFPointException("Unable to get label for P06 unit " + p06);
		}
		return unit;
	}

	/**
	 * For time series the primary column is time, and its header text must match the mapping
	 * subject chosen in writeSDNMapping ("time_ISO8601" or "Chronological Julian Date"). For other
	 * feature types it is the depth variable's name and unit.
	 */
	private void writePrimaryVarColumnHeader() throws IOException, CFPointException {

		try {
			if (input.getModel().isTimeSeries()) {
				if (this.dateTimePrimVarFormat == DATETIME_PRIMVAR_FORMAT.ISO) {
					// z column is time column formated yyyy-mm-ddThh:mm:ss.sss,
					// should be named time_ISO8601
					outputFileWriter.write("time_ISO8601 [YYYY-MM-DDThh:mm:ss.sss]" + "\t");
				} else {
					// z column is time column with unit DAY
					outputFileWriter.write("Chronological Julian Date [days]" + "\t");
				}
			} else {
				outputFileWriter.write(input.getModel().getzVar().getName() + " [" + getZvarP06UnitLabel() + "]" + "\t");
			}
			// The QV column always follows the primary value column. The trailing tab joins it to
			// the data column headers that come next.
			outputFileWriter.write("QV:SEADATANET" + "\t");
		} catch (IOException e) {
			logger.error("Error writing primary variable column header");
			throw e;
		}

	}

	/**
	 * Writes a "//SDN_parameter_mapping" block. For time series a time line comes first, then the
	 * depth variable's line, then a line for each geophysical variable whose data flag is TRUE. A
	 * bare "//" line closes the block.
	 */
	private void writeSDNMapping() throws IOException {

		try {
			outputFileWriter.write("//SDN_parameter_mapping" + System.getProperty("line.separator"));
			SDNMappingParameter sdnmappingParam = new SDNMappingParameter();

			if (input.getModel().isTimeSeries()) {
				// add time variable mapping (same as z for timeseries
				// collection). if conversion of time format is asked by
				// user (dateTimePrimVarFormat), mapping must be set with the correct new format
				Variable var = input.getModel().getCoordVars().get(ParameterNames.TIME);
				// The ISO codes are the defaults. JULIAN swaps the subject and both codes so the
				// mapping describes the values writeData will actually emit.
				String subject = "time_ISO8601";
				String p01 = "DTUT8601";
				String p06 = "TISO";
				if (this.dateTimePrimVarFormat == DATETIME_PRIMVAR_FORMAT.JULIAN) {
					subject = "Chronological Julian Date";
					p01 = "CJDY1101";
					p06 = "UTAA";
				}
				// Instrument and fall-rate strings are null when the variable lacks those
				// attributes.
				sdnmappingParam = new SDNMappingParameter(subject, p01, getInstrumentString(var), getFallRateString(var), p06);
				outputFileWriter.write("//" + sdnmappingParam.toString() + System.getProperty("line.separator"));
			}

			// add Z column mapping
			Variable var = input.getModel().getzVar();
			String p01 = var.findAttribute(ParameterNames.SDN_PARAMETER_URN).getStringValue();
			// getTermToUse maps the prefix-stripped code to the term the model wants written. The
			// same two-step lookup is repeated for P06 and for each parameter below.
			p01 = this.input.getModel().getTermToUse("P01", SDNTools.getCodeWithoutSdnPrefix(p01));
			String p06 = var.findAttribute(ParameterNames.SDN_UOM_URN).getStringValue();
			p06 = this.input.getModel().getTermToUse("P06", SDNTools.getCodeWithoutSdnPrefix(p06));
			sdnmappingParam = new SDNMappingParameter(var.getName(), p01, getInstrumentString(var), getFallRateString(var), p06);
			outputFileWriter.write("//" + sdnmappingParam.toString() + System.getProperty("line.separator"));

			// add parameters mapping
			for (Entry<String, Variable> entry : input.getModel().getGeophysicalVars().entrySet()) {
				var = entry.getValue();
				if (this.hasNonDefaultValuesGlobal.get(var.getName()).booleanValue()) {
					p01 = var.findAttribute(ParameterNames.SDN_PARAMETER_URN).getStringValue();
					p01 = this.input.getModel().getTermToUse("P01", SDNTools.getCodeWithoutSdnPrefix(p01));
					p06 = var.findAttribute(ParameterNames.SDN_UOM_URN).getStringValue();
					p06 = this.input.getModel().getTermToUse("P06", SDNTools.getCodeWithoutSdnPrefix(p06));
					sdnmappingParam = new SDNMappingParameter(var.getName(), p01, getInstrumentString(var), getFallRateString(var), p06);
					outputFileWriter.write("//" + sdnmappingParam.toString() + System.getProperty("line.separator"));
				}
			}
			outputFileWriter.write("//" + System.getProperty("line.separator"));
		} catch (IOException e1) {
			logger.error("Error writing SDN mapping");
			throw e1;
		}

	}

	/**
	 * Returns the instrument URN attribute value, or null when the attribute is absent.
	 */
	private String getInstrumentString(Variable var) {
		// instrument URN
		Attribute instrument = var.findAttribute(ParameterNames.SDN_INSTRUMENT_URN);
		if (instrument != null) {
			return instrument.getStringValue();
		}
		return null;

	}

	/**
	 * Returns the fall-rate URN attribute value, or null when the attribute is absent.
	 */
	private String getFallRateString(Variable var) {
		// fall rate URN
		Attribute fallRate = var.findAttribute(ParameterNames.SDN_FALLRATE_URN);
		if (fallRate != null) {
			return fallRate.getStringValue();
		}

		return null;
	}

	/**
	 * Writes nine tab-terminated metadata headers. They match the nine tab-terminated fields built
	 * by getMetadataPart and the nine tabs writeData emits on continuation rows.
	 */
	private void writeMetadataColumnsHeaders() throws IOException {
		try {
			// always write mandatories metadata columns
			outputFileWriter.write("Cruise");
			outputFileWriter.write("\t");
			outputFileWriter.write("Station");
			outputFileWriter.write("\t");
			outputFileWriter.write("Type");
			outputFileWriter.write("\t");
			outputFileWriter.write("YYYY-MM-DDThh:mm:ss.sss");
			outputFileWriter.write("\t");
			outputFileWriter.write("Longitude [degrees_east]");
			outputFileWriter.write("\t");
			outputFileWriter.write("Latitude [degrees_north]");
			outputFileWriter.write("\t");
			outputFileWriter.write("LOCAL_CDI_ID");
			outputFileWriter.write("\t");
			outputFileWriter.write("EDMO_code");
			outputFileWriter.write("\t");
			outputFileWriter.write("Bot. Depth [m]");
			outputFileWriter.write("\t");
		} catch (IOException e1) {
			logger.error("Error writing metadata columns header");
			throw e1;
		}
	}

	/**
	 * The generated-by line comes first. It is followed by the cruise attributes in a fixed order,
	 * and any attribute that is missing is skipped.
	 */
	private void writeComments() throws IOException {

		outputFileWriter.write("//" + SDNTools.getGeneratedByString(Format.ODV_SDN, input.getModel().getFeature_type().toString(), ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(),
				this.originatorSoftwareName, this.originatorSoftwareVersion));
		outputFileWriter.write(System.getProperty("line.separator"));
		Variable sdnCruiseVar = input.getInputFile().findVariable(ParameterNames.SDN_CRUISE);

		this.writeCruiseComment(sdnCruiseVar, "comment");
		this.writeCruiseComment(sdnCruiseVar, ParameterNames.LONG_NAME);
		this.writeCruiseComment(sdnCruiseVar, "shipcode");
		this.writeCruiseComment(sdnCruiseVar, "shipname");
		this.writeCruiseComment(sdnCruiseVar, "start_date");
		this.writeCruiseComment(sdnCruiseVar, "end_date");
		this.writeCruiseComment(sdnCruiseVar, "region");
		this.writeCruiseComment(sdnCruiseVar, "country");
		this.writeCruiseComment(sdnCruiseVar, "laboratories");
		this.writeCruiseComment(sdnCruiseVar, "chiefscientist");
		this.writeCruiseComment(sdnCruiseVar, "project");
		this.writeCruiseComment(sdnCruiseVar, "datacenter");
		this.writeCruiseComment(sdnCruiseVar, "availability");

	}

	/**
	 * try to find attribute by name and write it in the following formated way:
	 * "//attributeName: attributeValue" if attribute not found, nothing is
	 * written in the ouput file
	 * 
	 * @param sdnCruiseVar
	 * @param attributeName
	 * @throws IOException
	 */
	private void writeCruiseComment(Variable sdnCruiseVar, String attributeName) throws IOException {
		// The lookup ignores case, but the label written is the requested name, not the
		// attribute's stored spelling.
		Attribute commentAttr = sdnCruiseVar.findAttributeIgnoreCase(attributeName);
		if (commentAttr != null) {
			outputFileWriter.write("//" + attributeName + ": ");
			BufferedReader reader = new BufferedReader(new StringReader(commentAttr.getStringValue()));
			String commentline;
			try {
				boolean firstPass = true;
				// Multi-line values keep the ODV comment form. The first line follows the label,
				// and every later line gets its own "//" prefix. Example: "a\nb" under "comment"
				// gives "//comment: a" and "//b".
				while ((commentline = reader.readLine()) != null) {
					if (firstPass) {
						outputFileWriter.write(commentline + System.getProperty("line.separator"));
						firstPass = false;
					} else {
						outputFileWriter.write("//" + commentline + System.getProperty("line.separator"));
					}
				}
			} catch (IOException e1) {
				throw e1;
			}
		}

	}

	/**
	 * Writes every existing reference and then every added reference, one "//" line each, across
	 * all map entries.
	 */
	private void writeReferences(List<String> cdiList) throws IOException {
		for (Entry<Integer, List<SdnXLinkReference>> entry : input.getDataModel().getReferences_existing().entrySet()) {
			for (SdnXLinkReference ref : entry.getValue()) {
				outputFileWriter.write("//" + ref.toString(true));
				outputFileWriter.write(System.getProperty("line.separator"));
			}
		}
		for (Entry<Integer, List<SdnXLinkReference>> entry : input.getDataModel().getReferences_added().entrySet()) {
			for (SdnXLinkReference ref : entry.getValue()) {
				outputFileWriter.write("//" + ref.toString(true));
				outputFileWriter.write(System.getProperty("line.separator"));
			}
		}
	}

	/**
	 * Uses the T dimension length when the model has one, and otherwise the Z length. The result
	 * bounds both the read range and the row loop in writeData.
	 */
	private int getMaxZorT() {
		if (input.getModel().getDimMaxT() != null) {
			return input.getModel().getDimMaxT().getLength();
		} else {
			return input.getModel().getDimMaxZ().getLength();
		}
	}

	/**
	 * Write data part in output
	 * 
	 * @throws CFPointException
	 * @throws IOException
	 */
	private void writeData() throws CFPointException, IOException {
		// Sets the JVM-wide default locale so the DecimalFormat created next uses '.' as the
		// decimal separator.
		Locale.setDefault(Locale.US);
		// Allows up to 8 fraction digits with at least 1. Example: 12 becomes "12.0" and
		// 3.14159265358 becomes "3.14159265".
		DecimalFormat df = new DecimalFormat("#.########");
		df.setMinimumFractionDigits(1);
		Variable var = null;
		Range rangeInstance = null;
		Range rangeMaxZorT = null;
		Variable primaryVar = null;
		Array primaryArray = null;
		Array primaryArrayQC = null;

		int maxZorT = getMaxZorT();

		// Incremented each time a metadata block is written. For profiles and time series that is
		// once per station with a non-fill primary value; for trajectories it is once per row.
		int nbStationsHeaderWritten = 0;
		for (int stInd = 0; stInd < this.indexes.length; stInd++) {
			HashMap<String, Array> varsArrays = new HashMap<String, Array>();
			HashMap<String, Array> varsArraysQC = new HashMap<String, Array>();
			String zValueForTimeSeries = null;
			byte zQCValueForTimeSeries = 0;
			try {
				// Range(first, last) is inclusive, so this selects one station. Range(maxZorT)
				// covers indexes 0 to maxZorT - 1, giving arrays of shape [1, maxZorT] that the
				// flat index i addresses.
				rangeInstance = new Range(this.indexes[stInd], this.indexes[stInd]);
				rangeMaxZorT = new Range(maxZorT);

				List<Range> ranges = new java.util.ArrayList<Range>();
				ranges.add(rangeInstance);
				ranges.add(rangeMaxZorT);
				// read primary var: time for timeseries, Z otherwise
				if (input.getModel().getFeature_type() == FEATURE_TYPE.timeSeries) {
					primaryVar = input.getModel().getCoordVars().get(ParameterNames.TIME);
				} else {
					primaryVar = input.getModel().getzVar();
				}
				primaryArray = primaryVar.read(ranges);

				// The primary QC variable is found among the coordinate variables under the
				// primary name plus the QC suffix.
				primaryArrayQC = input.getModel().getCoordVars().get(primaryVar.getName() + ParameterNames.SUFFIXE_QC).read(ranges);

			} catch (InvalidRangeException e) {
				logger.error(e.getMessage());
				throw new CFPointException("Error in variable " + primaryVar.getName() + " ranges read: stationIndex=" + stInd);
			}
			List<Range> ranges;
			if (input.getModel().getFeature_type() == FEATURE_TYPE.timeSeries) {
				try {
					Variable zVar = input.getModel().getzVar();

					ranges = new java.util.ArrayList<Range>();
					ranges.add(rangeInstance);
					Array zValueForTimeSeriesArray = zVar.read(ranges);

					// we read z as x dimension because it has a x dimension for instance
					zValueForTimeSeriesArray = zVar.read(ranges);
					// Time series hold one depth per station. The fill test compares text, so it
					// matches only when the attribute number prints like the double does, e.g.
					// "-9999.0".
					zValueForTimeSeries = String.valueOf(zValueForTimeSeriesArray.getDouble(0));
					if (zValueForTimeSeries.equals(zVar.findAttribute(ParameterNames.FILLVALUE).getValue(0).toString())) {
						zValueForTimeSeries = "";
					}
					Array zQCValueForTimeSeriesArray = input.getModel().getCoordVars().get(zVar.getName() + ParameterNames.SUFFIXE_QC).read(ranges);
					zQCValueForTimeSeries = zQCValueForTimeSeriesArray.getByte(0);
				} catch (InvalidRangeException e) {
					e.printStackTrace();
				}
			}

			for (Entry<String, Variable> entry : input.getModel().getGeophysicalVars().entrySet()) {
				try {
					var = entry.getValue();
					// read the values array of the variable
					if (input.isVariableContainData(var, this.indexes)) { // read data
						Variable qcVar = input.getModel().getGeophysicalQCVars().get(entry.getKey() + ParameterNames.SUFFIXE_QC);

						ranges = new java.util.ArrayList<Range>();
						ranges.add(rangeInstance);
						ranges.add(rangeMaxZorT);
						// reduce() drops the length-1 station dimension, so index i in the loops
						// below is the z/t position.
						varsArraysQC.put(entry.getKey(), qcVar.read(ranges).reduce());

						// add third range for String variable
						if (var.getDataType().isString()) {
							// String variables have a third character dimension. Reading it whole
							// lets ArrayChar.getString(i) return the i-th string.
							Range rangeString = new Range(var.getDimension(2).getLength());
							ranges.add(rangeString);
						}

						varsArrays.put(entry.getKey(), var.read(ranges).reduce());
					}
				} catch (InvalidRangeException e) {
					logger.error(e.getMessage());
					throw new CFPointException("Error in variable " + var.getName() + " ranges read: stationIndex=" + stInd);
				}
			}

			try {

				String value = null;
				boolean metadataWritten = false;
				// A row is emitted only for non-fill primary values. A station with none writes
				// nothing, which is what the final warning counts.
				for (int i = 0; i < maxZorT; i++) {
					byte qcValue;
					value = primaryArray.getObject(i).toString();

					// fill value is written as an empty value
					if (primaryVar.findAttribute(ParameterNames.FILLVALUE) != null && value.equals(primaryVar.findAttribute(ParameterNames.FILLVALUE).getValue(0).toString())) {
						value = "";
					}

					if (!value.isEmpty()) {

						// Profiles and time series carry metadata only on the first written row of
						// a station. Every trajectory row has its own time and position, so each row
						// gets full metadata.
						if (input.getModel().getFeature_type() == FEATURE_TYPE.trajectory || !metadataWritten) {
							outputFileWriter.write(getMetadataPart(this.indexes[stInd], i));
							nbStationsHeaderWritten++;
							metadataWritten = true;
						} else {
							outputFileWriter.write("\t\t\t\t\t\t\t\t\t");
						}

						// if timeseries and user wants time primary var as ISO
						// date, convert it

						// we must write one line per time for timeseries
						if (input.getModel().getFeature_type() == FEATURE_TYPE.timeSeries && (dateTimePrimVarFormat == DATETIME_PRIMVAR_FORMAT.ISO)) {

							// write time in DATETIME format
							double julianChronological = Double.valueOf(value);
							long dateLong = DateTools.julianChronologicalToLongUTC(julianChronological);
							DateTime aDateTime = new DateTime(dateLong, DateTimeZone.forTimeZone(DateTools.TIMEZONE_GMT));
							// Rounds to the nearest whole second, with ties
							// rounding down
							DateTime aDAteTimeCopy = aDateTime.secondOfMinute().roundHalfFloorCopy();
							value = DateTools.getUTCLongAsString(aDAteTimeCopy.getMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS");
						}

						outputFileWriter.write(value + "\t");
						qcValue = ((ArrayByte) primaryArrayQC).getByte(i);
						// QC values are stored as character codes, so the byte is written as a
						// char. For example, byte 49 prints as '1'.
						outputFileWriter.write(String.valueOf((char) (qcValue)) + "\t");
						// add z (depth) and its qc param for timeSeries
						if (input.getModel().getFeature_type() == FEATURE_TYPE.timeSeries) {
							outputFileWriter.write(String.valueOf(zValueForTimeSeries) + "\t");
							outputFileWriter.write(String.valueOf((char) zQCValueForTimeSeries) + "\t");
						}
						// Every variable read for this station gets a value/QC pair, and only the
						// last pair omits its trailing tab, matching the header line.
						int nbParams = varsArrays.size();
						int cnt = 0;
						for (Entry<String, Variable> entry : input.getModel().getGeophysicalVars().entrySet()) {
							Array array = varsArrays.get(entry.getKey());
							if (array != null) {
								if (entry.getValue().getDataType().isString()) {
									value = ((ArrayChar) array).getString(i);
								} else {

									value = array.getObject(i).toString();

									// Fill values become empty cells. Other values go through df,
									// so they use the same decimal format as the rest of the row.
									if (isDefaultValue(entry.getValue(), value)) {
										value = "";
									} else {
										value = df.format(array.getObject(i));
									}
								}
								outputFileWriter.write(String.valueOf(value) + "\t");
								Array arrayQC = varsArraysQC.get(entry.getKey());
								qcValue = ((ArrayByte) arrayQC).getByte(i);
								outputFileWriter.write(String.valueOf((char) (qcValue)));

								cnt++;
								if (cnt < nbParams) {
									outputFileWriter.write("\t");
								}
							}

						}

						outputFileWriter.write(System.getProperty("line.separator"));
					}
				}
			} catch (IOException e) {
				logger.error("Error writing in output file.");
				throw e;
			} catch (CFPointException e) {
				logger.error(e.getMessage());
				throw e;
			}
		}

		// The count includes trajectory rows, so the warning only reflects stations skipped for
		// lacking data when the input is a profile or time series.
		if (nbStationsHeaderWritten < this.indexes.length) {
			logger.warn("Somme station has not be written because they do not contain data");
		}
	}

	/**
	 * Compares the printed value with the first fill-value element as text. Without a fill
	 * attribute no value counts as default.
	 */
	private boolean isDefaultValue(Variable var, String valueAsString) {
		Attribute fillValueAtt = var.findAttribute(ParameterNames.FILLVALUE);
		if (fillValueAtt != null) {
			return valueAsString.equals(fillValueAtt.getValue(0).toString());
		}
		return false;
	}

	/**
	 * build the metadata part of a line for odv file
	 * 
	 * @param stationIndex
	 *            : index of station in CDL file
	 * @param zortIndex
	 *            : index of value in depth or time array
	 * @return the tab separated metadata columns
	 * @throws CFPointException
	 */
	private String getMetadataPart(int stationIndex, int zortIndex) throws CFPointException {
		// Builds the nine tab-terminated metadata fields for one station. Time, position and
		// bottom depth are read at zortIndex when the feature type varies them along the row
		// dimension.
		String metadataPart = "";
		Variable var = null;
		Range rangeInstance = null;
		Range rangeMaxZorT = null;
		try {
			// Single-element inclusive ranges, one for the station and one for the row position.
			rangeInstance = new Range(stationIndex, stationIndex);
			rangeMaxZorT = new Range(zortIndex, zortIndex);
		} catch (InvalidRangeException e1) {
			logger.error(e1.getMessage());
			throw new CFPointException("Error in ranges creation: stationIndex=" + stationIndex + ", Z or T index: " + zortIndex);
		}
		try {
			// read and add Cruise
			var = input.getModel().getSdnVars().get(ParameterNames.SDN_CRUISE);
			// range over the whole string dimension
			Range rangeString = new Range(var.getDimension(1).getLength());

			// get value from two first dimensions (station and string) from sdn_cruise
			List<Range> ranges = new java.util.ArrayList<Range>();
			ranges.add(rangeInstance);
			ranges.add(rangeString);
			Array arrVal = var.read(ranges);
			metadataPart += arrVal;

			// An empty or all-blank cruise name aborts the conversion.
			if (String.valueOf(arrVal).trim().isEmpty()) {
				throw new CFPointException("Column Cruise value can not be empty");
			}
			metadataPart += "\t";

			// read Station
			String st = "";
			// for a trajectory, station column gets the index of T
			if (input.getModel().getFeature_type() == FEATURE_TYPE.trajectory) {
				// Trajectories have no station name, so the row index is used. Example: row 5
				// gives station "5".
				st = String.valueOf(zortIndex);
			} else {
				var = input.getModel().getSdnVars().get(ParameterNames.SDN_STATION);
				rangeString = new Range(var.getDimension(1).getLength());
				ranges = new java.util.ArrayList<Range>();
				ranges.add(rangeInstance);
				ranges.add(rangeString);
				st = var.read(ranges).toString();
			}
			if (String.valueOf(st).trim().isEmpty()) {
				throw new CFPointException("Column Station value can not be empty");
			}
			metadataPart += st;
			metadataPart += "\t";

			// read Type
			metadataPart += "*";
			metadataPart += "\t";

			// read Date/Time as chronological julian date and convert it to ISO format
			var = input.getModel().getCoordVars().get(ParameterNames.TIME);
			// Profiles store one time per station. Time series and trajectories store one time per
			// row, so they need the second range.
			if (input.getModel().getFeature_type() == FEATURE_TYPE.profile) {
				ranges = new java.util.ArrayList<Range>();
				ranges.add(rangeInstance);
			} else if (input.getModel().getFeature_type() == FEATURE_TYPE.timeSeries || input.getModel().getFeature_type() == FEATURE_TYPE.trajectory) {
				ranges = new java.util.ArrayList<Range>();
				ranges.add(rangeInstance);
				ranges.add(rangeMaxZorT);
			} else {
				logger.error("Conversion not implemented for " + FEATURE_TYPE.timeSeriesProfile + " or " + FEATURE_TYPE.trajectoryProfile);
			}
			double julianChronological = var.read(ranges).getDouble(0);
			// A fill time cannot be converted, so it aborts the row. The rounding and format that
			// follow are the same as in writeData.
			if (isDefaultValue(var, String.valueOf(julianChronological))) {
				throw new CFPointException("Date/Time column (4th column) value can not be default");
			}

			long dateLong = DateTools.julianChronologicalToLongUTC(julianChronological);
			DateTime aDateTime = new DateTime(dateLong, DateTimeZone.forTimeZone(DateTools.TIMEZONE_GMT));
			// Rounds to the nearest whole second, with ties rounding down
			DateTime aDAteTimeCopy = aDateTime.secondOfMinute().roundHalfFloorCopy();
			String dateFormatted = DateTools.getUTCLongAsString(aDAteTimeCopy.getMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS");
			metadataPart += dateFormatted;
			metadataPart += "\t";

			// read Longitude
			if (input.getModel().isProfile() || input.getModel().isTimeSeries()) {
				ranges = new java.util.ArrayList<Range>();
				ranges.add(rangeInstance);
			} else if (input.getModel().isTrajectory()) {
				ranges = new java.util.ArrayList<Range>();
				ranges.add(rangeInstance);
				ranges.add(rangeMaxZorT);
			} else {
				logger.error("Conversion not implemented for " + FEATURE_TYPE.timeSeriesProfile + " or " + FEATURE_TYPE.trajectoryProfile);
			}

			var = input.getModel().getCoordVars().get(ParameterNames.LONGITUDE);
			double val = var.read(ranges).getDouble(0);
			if (isDefaultValue(var, String.valueOf(val))) {
				throw new CFPointException("Column Longitude value can not be default");
			}
			// Concatenation prints the double with Double.toString, not with the DecimalFormat
			// used for the data values.
			metadataPart += val;
			metadataPart += "\t";

			// read Latitude

			var = input.getModel().getCoordVars().get(ParameterNames.LATITUDE);
			val = var.read(ranges).getDouble(0);
			if (isDefaultValue(var, String.valueOf(val))) {
				throw new CFPointException("Column Latitude value can not be empty");
			}
			metadataPart += val;
			metadataPart += "\t";

			// read LOCAL_CDI_ID
			var = input.getModel().getSdnVars().get(ParameterNames.SDN_LOCAL_CDI_ID);
			// range over the whole string dimension
			rangeString = new Range(var.getDimension(1).getLength());
			// get value from two first dimensions (station and string) from sdn_local_cdi_id
			ranges = new java.util.ArrayList<Range>();
			ranges.add(rangeInstance);
			ranges.add(rangeString);
			// The CDI id is trimmed, and a blank result aborts the conversion.
			String valString = var.read(ranges).toString();
			valString = valString.trim();
			if (String.valueOf(valString).trim().isEmpty()) {
				throw new CFPointException("Column LOCAL_CDI_ID value can not be empty");
			}
			metadataPart += valString;
			metadataPart += "\t";

			// read EDMO_code
			var = input.getModel().getSdnVars().get(ParameterNames.SDN_EDMO_CODE);
			ranges = new java.util.ArrayList<Range>();
			ranges.add(rangeInstance);
			int valInt = var.read(ranges).getInt(0);
			if (String.valueOf(valInt).trim().isEmpty()) {
				throw new CFPointException("Column EDMO_code value can not be empty");
			}
			metadataPart += var.read(ranges).getInt(0);
			metadataPart += "\t";

			// read sdn_botdepth for first z index
			var = input.getModel().getSdnVars().get(ParameterNames.SDN_BOT_DEPTH);
			if (input.getModel().isProfile() || input.getModel().isTimeSeries()) {
				ranges = new java.util.ArrayList<Range>();
				ranges.add(rangeInstance);
			} else if (input.getModel().isTrajectory()) {
				ranges = new java.util.ArrayList<Range>();
				ranges.add(rangeInstance);
				ranges.add(rangeMaxZorT);
			} else {
				logger.error("Conversion not implemented for " + FEATURE_TYPE.timeSeriesProfile + " or " + FEATURE_TYPE.trajectoryProfile);
			}
			// Unlike the other metadata fields, a fill bottom depth does not abort. It just
			// becomes an empty cell.
			String value = String.valueOf(var.read(ranges).reduce().getDouble(0));
			if (value.equals(var.findAttribute(ParameterNames.FILLVALUE).getValue(0).toString())) {
				value = "";
			}
			metadataPart += value;
			metadataPart += "\t";

			return metadataPart;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new CFPointException("Error in variable " + var.getName() + " ranges read: stationIndex=" + stationIndex + ", Z or T index: " + zortIndex);
		}
	}

	/**
	 * Create output file
	 * 
	 * @param outputFilePath
	 * @throws CFPointException
	 */
	@SuppressWarnings("resource")
	protected void createOutputFile(String outputFilePath) throws CFPointException {
		outputFileWriter = null;
		try {

			// ISO-8859-1 output. OutputStreamWriter replaces characters outside that set instead
			// of failing.
			outputFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFilePath), "ISO-8859-1"));

		} catch (IOException e) {
			// Only the path is reported; the IOException cause is not chained.
			throw new CFPointException("Error creating file " + outputFilePath);
		}
	}

	/**
	 * Closing flushes the buffered text to disk.
	 */
	private void closeOutput() throws CFPointException {
		if (outputFileWriter != null) {
			try {
				outputFileWriter.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
				throw new CFPointException(e);
			}
		}
	}

}
