/*
 * Builds a vertical coordinate variable of double type. The constructor hands the parent the
 * z-axis value and a QC variable name made from the variable name plus a suffix. It then adds a
 * positive attribute chosen from that name.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class SdnZ extends CoOrdinateVariable {

	public SdnZ(String varName, List<Dimension> dims, String longName, String standardName, String unit, String sdnParameterUrn, String sdnParameterName, String sdnUomUrn, String sdnUomName) {

		super(varName, DataType.DOUBLE, dims, longName, standardName, unit, sdnParameterUrn, sdnParameterName, sdnUomUrn, sdnUomName, ParameterValues.Z_AXIS, varName + ParameterNames.SUFFIXE_QC);
		setPositiveAttribute();
	}
	

	private void setPositiveAttribute() {

		// Depth and pressure get the down value and height gets the up value; any other name gets
		// no positive attribute.
		if (varName.equals(ParameterNames.DEPTH) || varName.equals(ParameterNames.PRESS)) {
			addVariableAttribute(ParameterNames.POSITIVE, ParameterValues.Z_POSITIVE_DOWN);
		} else if (varName.equals(ParameterNames.HEIGHT)) {
			addVariableAttribute(ParameterNames.POSITIVE, ParameterValues.Z_POSITIVE_UP);
		}
	}
}
