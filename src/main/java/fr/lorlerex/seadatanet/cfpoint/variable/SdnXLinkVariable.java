/*
 * Declares the SDN_XLINK char variable over the dimensions it is given and adds its long name
 * attribute, so each instance holds its reference texts in fixed-width REFMAX slots.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * SDN_XLINK, the external resource references of each instance, one reference text per REFMAX
 * slot.
 */
public class SdnXLinkVariable extends SdnVariable {

	/**
	 * @param dims
	 *            [INSTANCE, REFMAX, STRING_SDNREF]
	 */
	public SdnXLinkVariable(List<Dimension> dims) {
		super(ParameterNames.SDN_XLINK, DataType.CHAR, dims);
		addVariableAttribute(ParameterNames.LONG_NAME, ParameterValues.SDN_XLINK_LONG_NAME);
	}
}
