/*
 * Builds the TIME coordinate from fixed ParameterValues terms and adds a calendar attribute.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * TIME coordinate in chronological Julian days (double, julian calendar), flagged by
 * TIME_SEADATANET_QC.
 */
public class SdnT extends CoOrdinateVariable {

	/**
	 * @param dims
	 *            [INSTANCE] for a profile, [INSTANCE, MAXT] otherwise
	 */
	public SdnT(List<Dimension> dims) {
		// The flag name is TIME followed by SUFFIXE_QC, the same key HFRadarQcLongNames uses for
		// time.
		super(ParameterNames.TIME, DataType.DOUBLE, dims, ParameterValues.TIME_LONG_NAME, ParameterValues.TIME_STANDARD_NAME,
				ParameterValues.TIME_UNIT, ParameterValues.TIME_SDN_PARAMETER_URN, ParameterValues.TIME_SDN_PARAMETER_NAME,
				ParameterValues.TIME_SDN_UOM_URN, ParameterValues.TIME_SDN_UOM_NAME, ParameterValues.TIME_AXIS,
				ParameterNames.TIME + ParameterNames.SUFFIXE_QC);
		// Added after axis and ancillary_variables, so calendar comes last in the attribute order.
		addVariableAttribute(ParameterNames.CALENDAR, ParameterValues.TIME_CALENDAR);
	}
}
