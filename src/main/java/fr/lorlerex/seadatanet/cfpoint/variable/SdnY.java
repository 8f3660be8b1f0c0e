/*
 * Declares the latitude coordinate as a double variable. All its naming, unit, vocabulary and axis
 * attributes and the name of its quality variable go to the shared coordinate constructor, and the
 * variable is then linked to the crs grid mapping.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * LATITUDE coordinate (double), flagged by POSITION_SEADATANET_QC and mapped to the crs variable.
 */
public class SdnY extends CoOrdinateVariable {

	/**
	 * @param dims
	 *            [INSTANCE] or [INSTANCE, MAXT] for a trajectory
	 */
	public SdnY(List<Dimension> dims) {
		super(ParameterNames.LATITUDE, DataType.DOUBLE, dims, ParameterValues.LATITUDE_LONG_NAME,
				ParameterValues.LATITUDE_STANDARD_NAME, ParameterValues.LATITUDE_UNIT, ParameterValues.LATITUDE_SDN_PARAMETER_URN,
				ParameterValues.LATITUDE_SDN_PARAMETER_NAME, ParameterValues.LATITUDE_SDN_UOM_URN,
				ParameterValues.LATITUDE_SDN_UOM_NAME, ParameterValues.LATITUDE_AXIS, ParameterNames.POSITION_SEADATANET_QC);
		// The grid mapping is not among the constructor arguments, so it is added here on top of
		// what CoOrdinateVariable sets.
		addVariableAttribute(ParameterNames.GRID_MAPPING, ParameterValues.GRID_MAPPING_CRS);
	}
}
