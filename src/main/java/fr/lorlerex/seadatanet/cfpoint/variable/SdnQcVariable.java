/*
 * Builds the byte flag variable of another variable. It takes the parent's dimensions, minus the
 * string length for a text parent, and adds the fixed SeaDataNet flag attributes, with '9' as the
 * fill value.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.ArrayList;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * The quality-flag companion of a variable: one byte per value, holding the SeaDataNet (L20) flag
 * character, '9' (57) for a missing value.
 */
public class SdnQcVariable extends SdnVariable {

	/** The SeaDataNet L20 flags 0-9, A and Q as character codes, in the order of flag_meanings. */
	private static final byte[] FLAG_VALUES = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'Q' };

	/** The flag written for a missing value, also the fill value. */
	public static final byte MISSING_VALUE_FLAG = '9';

	/**
	 * Builds the flag variable of a parent; it has the parent's dimensions, without the string
	 * length of a text parent.
	 * 
	 * @param name
	 *            the flag variable name (the parent's ancillary_variables)
	 * @param parent
	 *            the flagged variable
	 */
	public SdnQcVariable(String name, ISdnVariable parent) {
		// getQcDimensions is static and works on a copy of the parent's list, so the parent's
		// dimensions are left unchanged.
		super(name, DataType.BYTE, getQcDimensions(parent));
		addVariableAttribute(ParameterNames.LONG_NAME, ParameterValues.ANCILLARY_LONG_NAME);
		addVariableAttribute(ParameterNames.CONVENTIONS, ParameterValues.ANCILLARY_CONVENTION);
		addVariableAttribute(ParameterNames.SDN_CONVENTIONS_URN, ParameterValues.ANCILLARY_SDN_CONVENTIONS);
		// The clone gives the attribute its own byte array, so nothing that holds the attribute
		// can change the shared FLAG_VALUES.
		addVariableAttribute(ParameterNames.FLAG_VALUE, Array.factory(FLAG_VALUES.clone()));
		addVariableAttribute(ParameterNames.FLAG_MEANINGS, ParameterValues.ANCILLARY_FlAG_MEANINGS);
		// Byte.valueOf makes the _FillValue attribute a byte, the same type as the variable.
		addVariableAttribute(ParameterNames.FILLVALUE, Byte.valueOf(MISSING_VALUE_FLAG));
	}

	private static List<Dimension> getQcDimensions(ISdnVariable parent) {
		List<Dimension> dims = new ArrayList<>(parent.getDimensions());
		// Example: a CHAR parent with [INSTANCE, MAXZ, STRING] gives [INSTANCE, MAXZ], one flag
		// per string. A non-CHAR parent keeps all its dimensions.
		if (parent.getDataType() == DataType.CHAR && !dims.isEmpty()) {
			dims.remove(dims.size() - 1);
		}
		return dims;
	}
}
