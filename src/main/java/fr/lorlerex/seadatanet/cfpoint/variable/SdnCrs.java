/*
 * Builds the scalar integer grid-mapping variable with fixed WGS84 attributes taken from
 * ParameterValues.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.ArrayList;

import ucar.ma2.DataType;

/**
 * The scalar integer variable "crs" describing the WGS84 coordinate reference system that
 * LONGITUDE and LATITUDE point to through grid_mapping.
 */
public class SdnCrs extends SdnVariable {

	/**
	 * Builds the crs variable; the axis and flattening attributes are written as doubles.
	 */
	public SdnCrs() {
		// An empty dimension list makes the variable a scalar.
		super(ParameterNames.CRS, DataType.INT, new ArrayList<>());
		addVariableAttribute(ParameterNames.CRS_GRID_MAPPING_NAME, ParameterValues.SDN_CRS_GRID_MAPPING_NAME);
		addVariableAttribute(ParameterNames.CRS_EPSG_CODE, ParameterValues.SDN_CRS_ESPSG_CODE);
		// Double.valueOf makes the axis attribute a double, whatever the constant's own type is.
		addVariableAttribute(ParameterNames.CRS_SEMI_MAJOR_AXIS, Double.valueOf(ParameterValues.SDN_CRS_SEMI_MAJOR_AXIS));
		// The same applies here: the flattening attribute is stored as a double.
		addVariableAttribute(ParameterNames.CRS_INVERSE_FLATTENING, Double.valueOf(ParameterValues.SDN_CRS_INVERSE_FLATTENING));
	}
}
