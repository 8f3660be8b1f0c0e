/*
 * Keeps the whole file in memory until writing: variables in adding order, their flag companions,
 * value buffers held in a map the caller owns, and the names to leave out. The dimension methods
 * swap Dimension objects both in the manager and in every variable, so the header built afterwards
 * gets the final lengths. writeHeader turns the kept variables into netCDF variables and records
 * them by name. writeDataToVariable looks them up there and remembers what it wrote, and finish
 * fills the rest with fill values and closes the file. Calling writeDataToVariable before
 * writeHeader throws.
 */
package fr.lorlerex.seadatanet.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.util.CFPointUtils;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.variable.GeophysicalVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.ISdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnQcVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;
import ucar.nc2.iosp.netcdf3.N3iosp;

/**
 * Writes a SeaDataNet CF-point netCDF-3 file from variables built in memory.
 * <p>
 * Order of use: add the global attributes and the variables (each variable with an
 * ancillary_variables name gets its quality-flag companion), buffer the values with setDataValue,
 * resize the string and reference dimensions with the update methods once every value is known,
 * remove the variables not to write, write the header, write the buffered values, then finish.
 * Values never given are written as fill values, with flag '9' (missing value).
 */
public class CFPointWriterManager {

	private static final Logger logger = LogManager.getLogger(CFPointWriterManager.class);

	/** Flag of a value given without any: '0', no quality control. */
	private static final byte NO_QC_FLAG = '0';

	/**
	 * A netCDF-3 writer that stays in define mode until writeHeader calls create, and is closed by
	 * finish.
	 */
	private final NetcdfFileWriter writer;

	/**
	 * Collected by addGlobalAttributes and written only when writeHeader runs.
	 */
	private final List<Attribute> globalAttributes = new ArrayList<>();

	/** Every variable added, quality-flag companions included, by name in adding order. */
	private final Map<String, ISdnVariable> variables = new LinkedHashMap<>();

	/** Quality-flag companion of each flagged variable (LONGITUDE and LATITUDE share one). */
	private final Map<String, ISdnVariable> qcByParent = new HashMap<>();

	/**
	 * Names left out by removeVariableWithAncillary; this set filters the header, the data writes
	 * and finish.
	 */
	private final Set<String> removed = new HashSet<>();

	/**
	 * Filled by writeHeader; while it is empty there is no header yet, and finish checks for that
	 * before filling.
	 */
	private final Map<String, Variable> ncVariables = new HashMap<>();

	/**
	 * Names already written, so that finish fills only the others.
	 */
	private final Set<String> written = new HashSet<>();

	/** The caller's value buffers, kept to size the text dimension from the texts really given. */
	private Map<String, Object> stationData = new HashMap<>();

	/**
	 * Values of one variable buffered until the dimensions are final: one cell per instance and
	 * record (one record for a variable with no record dimension).
	 */
	private static class DataBuffer {
		/**
		 * The first index is the instance and the second the record; cells never set stay null and
		 * are written as fill values.
		 */
		private final Object[][] values;

		DataBuffer(int nbInstances, int nbRecords) {
			values = new Object[nbInstances][nbRecords];
		}
	}

	/**
	 * Prepares the netCDF-3 output file.
	 * 
	 * @param outputPath
	 *            path of the file to write
	 * @throws IOException
	 *             if the file cannot be prepared
	 */
	public CFPointWriterManager(String outputPath) throws IOException {
		this.writer = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, outputPath);
	}

	/**
	 * Adds the global attributes.
	 * 
	 * @param globalAttribute
	 *            the global attributes
	 */
	public void addGlobalAttributes(SdnGlobalAttribute globalAttribute) {
		// Appended in order; nothing reaches the file before writeHeader.
		globalAttributes.addAll(globalAttribute.getAttributes());
	}

	/**
	 * Adds a variable to write. A variable naming a quality-flag variable in ancillary_variables
	 * gets it: the flag variable is created the first time it is named and returned, so the caller
	 * can find it by name.
	 * 
	 * @param variable
	 *            the variable
	 * @return the quality-flag variable created for it, or null
	 */
	public ISdnVariable addSdnVariable(ISdnVariable variable) {
		// A second variable with the same name replaces the first in the map but keeps the first
		// one's position.
		variables.put(variable.getVarName(), variable);
		String qcName = variable.getAncillaryVarName();
		if (qcName == null) {
			return null;
		}
		// A flag variable already created for another parent is shared rather than created again,
		// and null is returned.
		ISdnVariable qc = variables.get(qcName);
		if (qc != null) {
			qcByParent.put(variable.getVarName(), qc);
			return null;
		}
		// The flag variable comes right after its parent in adding order, so the header lists it
		// there.
		qc = new SdnQcVariable(qcName, variable);
		variables.put(qcName, qc);
		qcByParent.put(variable.getVarName(), qc);
		return qc;
	}

	/**
	 * Gives the coordinates attribute of the geophysical variables.
	 * 
	 * @return "TIME z LATITUDE LONGITUDE" with the variables' names
	 */
	public String getCoordinatesAttributeString(ISdnVariable x, ISdnVariable y, ISdnVariable z, ISdnVariable t) {
		// The order is time, depth, latitude, longitude, the reverse of the parameter order.
		return t.getVarName() + " " + z.getVarName() + " " + y.getVarName() + " " + x.getVarName();
	}

	/**
	 * Buffers a value and its quality flag.
	 * 
	 * @param dims
	 *            the dimensions (instance and record counts)
	 * @param mapVariables
	 *            the variables by name
	 * @param mapStationData
	 *            the value buffers by variable name, filled here
	 * @param variableName
	 *            the variable
	 * @param value
	 *            the value (Number, String, a list of references for SDN_XLINK, or null when
	 *            missing)
	 * @param qc
	 *            the flag character code, or 0 when the value carries none ('0' is then written, or
	 *            '9' for a missing value)
	 * @param station
	 *            instance index
	 * @param record
	 *            record index (0 for a variable with no record dimension)
	 * @throws CFPointException
	 *             if the variable is unknown, the value does not fit its type or the indexes are
	 *             out of range
	 */
	public void setDataValue(SdnDimensionManager dims, Map<String, ISdnVariable> mapVariables, Map<String, Object> mapStationData,
			String variableName, Object value, byte qc, int station, int record) throws CFPointException {
		// The variable comes from the caller's map, not from the variables added here; the flag
		// companion below comes from qcByParent.
		ISdnVariable var = mapVariables.get(variableName);
		if (var == null) {
			throw new CFPointException("Variable " + variableName + " not found");
		}
		// The last map given is kept so that updateStringDataDimension can measure the texts
		// buffered in it.
		this.stationData = mapStationData;

		Object dataValue = toDataValue(var, value);
		setBufferValue(dims, mapStationData, var, dataValue, station, record);
		// Only a present value marks a geophysical variable; null, empty text and an empty list
		// leave it unmarked.
		if (var instanceof GeophysicalVariable && !isMissing(dataValue)) {
			((GeophysicalVariable) var).setHasNonDefaultValues();
		}

		ISdnVariable qcVar = qcByParent.get(variableName);
		if (qcVar != null) {
			byte flag = qc;
			// Example: the value 12.3 with qc 0 gets '0', and null with qc 0 gets the missing
			// flag; a given flag such as '1' is kept even for a missing value.
			if (flag == 0) {
				flag = isMissing(dataValue) ? SdnQcVariable.MISSING_VALUE_FLAG : NO_QC_FLAG;
			}
			// The flag goes into the companion's own buffer, at the same instance and record.
			setBufferValue(dims, mapStationData, qcVar, flag, station, record);
		}
	}

	private Object toDataValue(ISdnVariable var, Object value) throws CFPointException {
		if (value == null) {
			return null;
		}
		// A list of references becomes their texts with null elements dropped, so [a, null, b]
		// buffers two texts.
		if (value instanceof List) {
			List<String> texts = new ArrayList<>();
			for (Object element : (List<?>) value) {
				if (element != null) {
					texts.add(element.toString());
				}
			}
			return texts;
		}
		try {
			// Other values are converted to the variable's type; a value that is not a number for
			// a numeric type becomes a CFPointException.
			return CFPointUtils.convertValue(var.getDataType(), value);
		} catch (NumberFormatException e) {
			throw new CFPointException("Value " + value + " is not a number for variable " + var.getVarName(), e);
		}
	}

	/**
	 * Zero and NaN numbers count as present.
	 */
	private static boolean isMissing(Object value) {
		return value == null || (value instanceof String && ((String) value).isEmpty())
				|| (value instanceof List && ((List<?>) value).isEmpty());
	}

	private void setBufferValue(SdnDimensionManager dims, Map<String, Object> mapStationData, ISdnVariable var, Object value,
			int station, int record) throws CFPointException {
		// The buffer is created at the first value and sized from the dimensions at that moment;
		// resizing later does not change it.
		DataBuffer buffer = (DataBuffer) mapStationData.get(var.getVarName());
		if (buffer == null) {
			// One record unless the variable has a MAXZ or MAXT dimension: 3 instances and a MAXZ
			// of 50 give a 3 by 50 buffer.
			int nbRecords = 1;
			Dimension recordDim = getRecordDimension(var);
			if (recordDim != null) {
				nbRecords = recordDim.getLength();
			}
			buffer = new DataBuffer(dims.getDimInstance().getLength(), nbRecords);
			mapStationData.put(var.getVarName(), buffer);
		}
		// Setting the same cell twice keeps the last value.
		buffer.values[station][record] = value;
	}

	private static Dimension getRecordDimension(ISdnVariable var) {
		for (Dimension dim : var.getDimensions()) {
			if (dim.getShortName().equals(ParameterNames.MAXZ) || dim.getShortName().equals(ParameterNames.MAXT)) {
				return dim;
			}
		}
		return null;
	}

	/**
	 * Sets the number of references per instance (REFMAX).
	 * 
	 * @return the dimensions, REFMAX resized
	 */
	public SdnDimensionManager updateRefmaxDimension(SdnDimensionManager dims, int maxNbRefs) {
		// At least one slot, so a file with no reference still has REFMAX 1.
		resize(dims, SdnDimensionManager.dim_ID.REFMAX, ParameterNames.REFMAX, Math.max(maxNbRefs, 1));
		return dims;
	}

	/**
	 * Sets the length of the metadata texts (cruise, station, CDI id). String dimensions are named
	 * STRING followed by their length.
	 * 
	 * @return the dimensions, STRING_METADATA resized
	 */
	public SdnDimensionManager updateStringMetadataDimension(SdnDimensionManager dims, int stringMetadataLength) {
		// A length of 0 becomes 1, the smallest length written.
		int length = Math.max(stringMetadataLength, 1);
		resize(dims, SdnDimensionManager.dim_ID.STRING_METADATA, SdnDimensionManager.STRING_DIM_PREFIX + length, length);
		return dims;
	}

	/**
	 * Sets the length of the reference texts; it is made different from the metadata length so
	 * that the two dimension names differ.
	 * 
	 * @return the dimensions, STRING_SDNREF resized
	 */
	public SdnDimensionManager updateStringSdnRefDimension(SdnDimensionManager dims, int stringMetadataLength, int stringLinksLength) {
		int length = getSdnRefLength(stringMetadataLength, stringLinksLength);
		resize(dims, SdnDimensionManager.dim_ID.STRING_SDNREF, SdnDimensionManager.STRING_DIM_PREFIX + length, length);
		return dims;
	}

	private static int getSdnRefLength(int stringMetadataLength, int stringLinksLength) {
		// Example: metadata 20 and links 20 give 21, while links 30 stays 30; 0 and 0 both become
		// 1, so the result is 2.
		int length = Math.max(stringLinksLength, 1);
		if (length == Math.max(stringMetadataLength, 1)) {
			length++;
		}
		return length;
	}

	/**
	 * Sets the length of the text data: the longest text buffered for the text variables, at least
	 * the given length, made different from the metadata and reference lengths. Nothing changes
	 * when there is no text variable.
	 * 
	 * @param textVarNames
	 *            names of the text (char) variables
	 * @param stringDataLength
	 *            the longest text known to the caller, -1 if none
	 * @return the dimensions, STRING_DATA resized
	 */
	public SdnDimensionManager updateStringDataDimension(SdnDimensionManager dims, List<String> textVarNames, int stringMetadataLength,
			int stringLinksLength, int stringDataLength) {
		// With no text variable, STRING_DATA keeps its old name and length, which may then match
		// another string dimension.
		if (textVarNames.isEmpty()) {
			return dims;
		}
		int length = Math.max(stringDataLength, 1);
		for (String name : textVarNames) {
			// Buffers come from the map last given to setDataValue; a variable with no buffered
			// value adds nothing.
			DataBuffer buffer = (DataBuffer) stationData.get(name);
			if (buffer != null) {
				for (Object[] records : buffer.values) {
					for (Object value : records) {
						// Only String cells are measured; lists and numbers are not.
						if (value instanceof String) {
							length = Math.max(length, ((String) value).length());
						}
					}
				}
			}
		}
		int metadataLength = Math.max(stringMetadataLength, 1);
		int sdnRefLength = getSdnRefLength(stringMetadataLength, stringLinksLength);
		// Example: metadata 20 and links 20 make the reference length 21; a longest text of 20 is
		// raised to 21 and then to 22, so all three names differ.
		while (length == metadataLength || length == sdnRefLength) {
			length++;
		}
		resize(dims, SdnDimensionManager.dim_ID.STRING_DATA, SdnDimensionManager.STRING_DIM_PREFIX + length, length);
		return dims;
	}

	/**
	 * Replaces a dimension in the manager and in every variable holding it.
	 */
	private void resize(SdnDimensionManager dims, SdnDimensionManager.dim_ID id, String name, int length) {
		// The old object is kept so that variables can be matched to it by identity.
		Dimension old = dims.getDimension(id);
		dims.updateDimension(id, name, length);
		Dimension current = dims.getDimension(id);
		for (ISdnVariable var : variables.values()) {
			List<Dimension> varDims = new ArrayList<>(var.getDimensions());
			boolean changed = false;
			for (int i = 0; i < varDims.size(); i++) {
				// This is an identity test, so only variables holding the very object from the
				// manager are updated; resizing must come before writeHeader, which reads the
				// variables' dimensions.
				if (varDims.get(i) == old) {
					varDims.set(i, current);
					changed = true;
				}
			}
			if (changed) {
				// A copy of the list is edited and then set back on the variable.
				var.setDimensions(varDims);
			}
		}
	}

	/**
	 * Leaves a variable and its quality-flag variable out of the file (they stay in memory).
	 * 
	 * @param variable
	 *            the variable
	 */
	public void removeVariableWithAncillary(ISdnVariable variable) {
		removed.add(variable.getVarName());
		// A shared flag variable is removed only once no parent using it is kept: removing
		// LONGITUDE keeps the flag while LATITUDE stays, and removing LATITUDE afterwards removes
		// it.
		ISdnVariable qc = qcByParent.get(variable.getVarName());
		if (qc != null) {
			boolean sharedWithKept = false;
			for (Map.Entry<String, ISdnVariable> entry : qcByParent.entrySet()) {
				// The variable itself is already in removed, so it never counts as a kept parent.
				if (entry.getValue() == qc && !removed.contains(entry.getKey())) {
					sharedWithKept = true;
				}
			}
			if (!sharedWithKept) {
				removed.add(qc.getVarName());
			}
		}
	}

	/**
	 * Writes the global attributes, the dimensions used by the variables kept, and the variables
	 * with their attributes, then leaves define mode.
	 * 
	 * @param dims
	 *            the final dimensions
	 * @throws IOException
	 *             if the header cannot be written or a variable has a dimension not in dims
	 */
	public void writeHeader(SdnDimensionManager dims) throws IOException {
		for (Attribute attribute : globalAttributes) {
			// A null group means the root group.
			writer.addGroupAttribute(null, attribute);
		}

		Set<String> usedDims = new HashSet<>();
		// Only dimensions that a kept variable uses are declared, so dimensions used only by
		// removed variables stay out of the file.
		for (ISdnVariable var : getKeptVariables()) {
			for (Dimension dim : var.getDimensions()) {
				usedDims.add(dim.getShortName());
			}
		}
		Map<String, Dimension> ncDims = new HashMap<>();
		for (Dimension dim : dims.getDimensions()) {
			// With no text column, the data string dimension may share its name with another one.
			if (dim != null && usedDims.contains(dim.getShortName()) && !ncDims.containsKey(dim.getShortName())) {
				// An unlimited dimension is declared without a length.
				Dimension ncDim = dim.isUnlimited() ? writer.addUnlimitedDimension(dim.getShortName())
						: writer.addDimension(null, dim.getShortName(), dim.getLength());
				ncDims.put(dim.getShortName(), ncDim);
			}
		}

		for (ISdnVariable var : getKeptVariables()) {
			List<Dimension> varDims = new ArrayList<>();
			for (Dimension dim : var.getDimensions()) {
				// Dimensions are matched by short name, so each variable takes the netCDF
				// dimension declared above.
				varDims.add(ncDims.get(dim.getShortName()));
			}
			Variable ncVar = writer.addVariable(null, var.getVarName(), var.getDataType(), varDims);
			for (Attribute attribute : var.getAttributes()) {
				writer.addVariableAttribute(ncVar, attribute);
			}
			ncVariables.put(var.getVarName(), ncVar);
		}
		// Leaves define mode, after which the data writes can follow.
		writer.create();
	}

	private List<ISdnVariable> getKeptVariables() {
		List<ISdnVariable> kept = new ArrayList<>();
		// Kept variables stay in adding order.
		for (ISdnVariable var : variables.values()) {
			if (!removed.contains(var.getVarName())) {
				kept.add(var);
			}
		}
		return kept;
	}

	/**
	 * Writes the buffered values of a variable, fill values where none was given. A removed
	 * variable is skipped.
	 * 
	 * @param dims
	 *            the final dimensions
	 * @param variable
	 *            the variable
	 * @param data
	 *            its buffer, as filled by setDataValue
	 * @throws IOException
	 *             if the header was not written or the values cannot be written
	 * @throws InvalidRangeException
	 *             if the values do not fit the variable
	 */
	public void writeDataToVariable(SdnDimensionManager dims, ISdnVariable variable, Object data) throws IOException, InvalidRangeException {
		// A null or removed variable returns without writing; finish skips it too, since it is not
		// kept.
		if (variable == null || removed.contains(variable.getVarName())) {
			return;
		}
		Variable ncVar = ncVariables.get(variable.getVarName());
		if (ncVar == null) {
			// Raised when writeHeader has not run or did not declare this variable.
			throw new IOException("Variable " + variable.getVarName() + " is not in the file header");
		}
		// The array shape comes from the variable's current dimensions, not from the buffer.
		writer.write(ncVar, toArray(variable, (DataBuffer) data));
		// Recorded so that finish does not overwrite it with fill values.
		written.add(variable.getVarName());
	}

	private Array toArray(ISdnVariable var, DataBuffer buffer) {
		List<Dimension> varDims = var.getDimensions();
		int[] shape = new int[varDims.size()];
		for (int i = 0; i < shape.length; i++) {
			shape[i] = varDims.get(i).getLength();
		}
		// With no buffer the grid is empty, so every cell gets its fill value.
		Object[][] values = (buffer == null) ? new Object[0][0] : buffer.values;

		if (var.getDataType() == DataType.CHAR) {
			ArrayChar array = (ArrayChar) Array.factory(DataType.CHAR, shape);
			// The text length is the variable's last dimension.
			int stringLength = shape[shape.length - 1];
			Index index = array.getIndex();
			for (int st = 0; st < values.length && st < shape[0]; st++) {
				for (int rec = 0; rec < values[st].length; rec++) {
					Object value = values[st][rec];
					if (value instanceof List) {
						List<?> texts = (List<?>) value;
						// A list spreads over the second dimension, one text per slot; extra texts
						// are dropped, so 4 references with REFMAX 3 keep the first three.
						for (int slot = 0; slot < texts.size() && slot < shape[1]; slot++) {
							index.set0(st);
							index.set1(slot);
							array.setString(index, truncate(var, texts.get(slot).toString(), stringLength));
						}
					} else if (value != null) {
						index.set0(st);
						// With three dimensions the second is the record; with two, the text fills
						// the instance row directly.
						if (shape.length == 3) {
							index.set1(rec);
						}
						array.setString(index, truncate(var, value.toString(), stringLength));
					}
				}
			}
			return array;
		}

		// Every numeric cell starts at the fill value, and then only Number cells overwrite it.
		Array array = Array.factory(var.getDataType(), shape);
		double fill = getFillValue(var);
		for (int i = 0; i < array.getSize(); i++) {
			array.setDouble(i, fill);
		}
		Index index = array.getIndex();
		// A scalar has no shape, so the instance bound is skipped and the index stays on its
		// single cell.
		for (int st = 0; st < values.length && (shape.length == 0 || st < shape[0]); st++) {
			for (int rec = 0; rec < values[st].length; rec++) {
				Object value = values[st][rec];
				// Values that are not Numbers are left as fill.
				if (value instanceof Number) {
					if (shape.length >= 1) {
						index.set0(st);
					}
					if (shape.length >= 2) {
						index.set1(rec);
					}
					array.setDouble(index, ((Number) value).doubleValue());
				}
			}
		}
		return array;
	}

	private static String truncate(ISdnVariable var, String text, int length) {
		// A longer text is cut to the dimension length with a warning rather than failing the
		// write.
		if (text.length() > length) {
			logger.warn("Text '" + text + "' of variable " + var.getVarName() + " cut to " + length + " characters");
			return text.substring(0, length);
		}
		return text;
	}

	/**
	 * The variable's _FillValue, or the netCDF default fill value of its type.
	 */
	private static double getFillValue(ISdnVariable var) {
		for (Attribute attribute : var.getAttributes()) {
			// A _FillValue attribute without a numeric value is ignored.
			if (attribute.getShortName().equals(ParameterNames.FILLVALUE) && attribute.getNumericValue() != null) {
				return attribute.getNumericValue().doubleValue();
			}
		}
		switch (var.getDataType()) {
		case BYTE:
			return N3iosp.NC_FILL_BYTE;
		case SHORT:
			return N3iosp.NC_FILL_SHORT;
		case INT:
			return N3iosp.NC_FILL_INT;
		case FLOAT:
			return N3iosp.NC_FILL_FLOAT;
		// Any type not listed, DOUBLE included, gets the double fill value.
		default:
			return N3iosp.NC_FILL_DOUBLE;
		}
	}

	/**
	 * Writes fill values into the kept variables that got no value, then closes the file.
	 * 
	 * @throws IOException
	 *             if the file cannot be completed or closed
	 * @throws InvalidRangeException
	 *             if fill values do not fit a variable
	 */
	public void finish() throws IOException, InvalidRangeException {
		// Without a header there are no netCDF variables to fill, and the file is only closed.
		if (!ncVariables.isEmpty()) {
			for (ISdnVariable var : getKeptVariables()) {
				if (!written.contains(var.getVarName())) {
					// A null buffer gives an all-fill array.
					writer.write(ncVariables.get(var.getVarName()), toArray(var, null));
				}
			}
		}
		// Reached only when every fill write succeeds.
		writer.close();
	}
}
