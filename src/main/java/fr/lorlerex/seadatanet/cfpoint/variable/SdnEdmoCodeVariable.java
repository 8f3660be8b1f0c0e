/*
 * Builds the integer per-instance variable SDN_EDMO_CODE with a fixed long_name.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * SDN_EDMO_CODE, the EDMO code of the CDI partner of each instance (int).
 */
public class SdnEdmoCodeVariable extends SdnVariable {

	/**
	 * @param dims
	 *            [INSTANCE]
	 */
	public SdnEdmoCodeVariable(List<Dimension> dims) {
		// INT with [INSTANCE] gives one code per instance; there is no string dimension.
		super(ParameterNames.SDN_EDMO_CODE, DataType.INT, dims);
		addVariableAttribute(ParameterNames.LONG_NAME, ParameterValues.SDN_EDMO_CODE_LONG_NAME);
	}
}
