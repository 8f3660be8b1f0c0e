/*
 * Builds the LONGITUDE coordinate from fixed ParameterValues terms and adds grid_mapping, which
 * links it to the crs variable.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * LONGITUDE coordinate (double), flagged by POSITION_SEADATANET_QC and mapped to the crs variable.
 */
public class SdnX extends CoOrdinateVariable {

	/**
	 * @param dims
	 *            [INSTANCE] or [INSTANCE, MAXT] for a trajectory
	 */
	public SdnX(List<Dimension> dims) {
		// The flag variable is POSITION_SEADATANET_QC, a position flag rather than a name derived
		// from LONGITUDE.
		super(ParameterNames.LONGITUDE, DataType.DOUBLE, dims, ParameterValues.LONGITUDE_LONG_NAME,
				ParameterValues.LONGITUDE_STANDARD_NAME, ParameterValues.LONGITUDE_UNIT, ParameterValues.LONGITUDE_SDN_PARAMETER_URN,
				ParameterValues.LONGITUDE_SDN_PARAMETER_NAME, ParameterValues.LONGITUDE_SDN_UOM_URN,
				ParameterValues.LONGITUDE_SDN_UOM_NAME, ParameterValues.LONGITUDE_AXIS, ParameterNames.POSITION_SEADATANET_QC);
		// Added after axis and ancillary_variables, so grid_mapping is the last attribute.
		addVariableAttribute(ParameterNames.GRID_MAPPING, ParameterValues.GRID_MAPPING_CRS);
	}
}
