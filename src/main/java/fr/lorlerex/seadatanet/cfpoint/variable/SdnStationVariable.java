/*
 * Builds the text variable SDN_STATION with a fixed long_name.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * SDN_STATION, the station name of each instance, as text.
 */
public class SdnStationVariable extends SdnVariable {

	/**
	 * @param dims
	 *            [INSTANCE, STRING_METADATA]
	 */
	public SdnStationVariable(List<Dimension> dims) {
		// CHAR type, so the last dimension must be the string length, as in [INSTANCE,
		// STRING_METADATA].
		super(ParameterNames.SDN_STATION, DataType.CHAR, dims);
		addVariableAttribute(ParameterNames.LONG_NAME, ParameterValues.SDN_STATION_LONG_NAME);
	}
}
