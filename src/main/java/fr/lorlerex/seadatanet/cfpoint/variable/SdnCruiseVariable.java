/*
 * Builds the text variable SDN_CRUISE with a caller-given long_name.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * SDN_CRUISE, the cruise (grouping label) of each instance, as text.
 */
public class SdnCruiseVariable extends SdnVariable {

	/**
	 * @param dims
	 *            [INSTANCE, STRING_METADATA]
	 * @param longName
	 *            long_name
	 */
	public SdnCruiseVariable(List<Dimension> dims, String longName) {
		super(ParameterNames.SDN_CRUISE, DataType.CHAR, dims);
		// A null longName is stored as a null value, so isSDNCompliant returns false until it is
		// replaced.
		addVariableAttribute(ParameterNames.LONG_NAME, longName);
	}
}
