/*
 * Builds SDN_LOCAL_CDI_ID, the text variable that identifies each instance, with a fixed long_name
 * and a caller-given cf_role.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * SDN_LOCAL_CDI_ID, the CDI identifier of each instance, as text; it is the instance variable
 * (cf_role).
 */
public class SdnLocalCdiIdVariable extends SdnVariable {

	/**
	 * @param dims
	 *            [INSTANCE, STRING_METADATA]
	 * @param cfRole
	 *            cf_role value, e.g. "profile_id"
	 */
	public SdnLocalCdiIdVariable(List<Dimension> dims, String cfRole) {
		// CHAR type: the last dimension is the string length, as in [INSTANCE, STRING_METADATA].
		super(ParameterNames.SDN_LOCAL_CDI_ID, DataType.CHAR, dims);
		addVariableAttribute(ParameterNames.LONG_NAME, ParameterValues.SDN_LOCAL_CDI_ID);
		// A null cfRole leaves a null attribute value, which makes isSDNCompliant return false.
		addVariableAttribute(ParameterNames.SDN_CF_ROLE, cfRole);
	}
}
