/*
 * Adds to the vocabulary attributes of a coordinate the axis attribute and the ancillary_variables
 * link to its quality-flag variable.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * A coordinate variable (longitude, latitude, time or z): vocabulary attributes plus axis and the
 * quality-flag variable named in ancillary_variables.
 */
public class CoOrdinateVariable extends SdnVocabVariable {

	/**
	 * Builds a coordinate variable.
	 */
	public CoOrdinateVariable(String varName, DataType type, List<Dimension> dims, String longName, String standardName,
			String unit, String sdnParameterUrn, String sdnParameterName, String sdnUomUrn, String sdnUomName, String axis,
			String ancillaryVarName) {
		super(varName, type, dims, longName, standardName, unit, sdnParameterUrn, sdnParameterName, sdnUomUrn, sdnUomName);
		addVariableAttribute(ParameterNames.AXIS, axis);
		// Also adds ancillary_variables, so the attribute order is: vocabulary attributes, then
		// axis, then ancillary_variables.
		setAncillaryVarName(ancillaryVarName);
	}
}
