/*
 * Builds SDN_BOT_DEPTH with fixed vocabulary terms and a float _FillValue. Only long_name varies,
 * chosen by feature type.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * SDN_BOT_DEPTH, the bathymetric depth at the measurement site (float, fill value -999.0). Its
 * long_name depends on the feature type.
 */
public class SdnBotDepthVariable extends SdnVocabVariable {

	/**
	 * @param dims
	 *            [INSTANCE], or [INSTANCE, MAXT] for a trajectory
	 * @param featureType
	 *            profile, timeSeries or trajectory
	 */
	public SdnBotDepthVariable(List<Dimension> dims, CFModel.FEATURE_TYPE featureType) {
		// getLongName is static so it can run inside the super call, before the object exists.
		super(ParameterNames.SDN_BOT_DEPTH, DataType.FLOAT, dims, getLongName(featureType), ParameterValues.SDN_BOT_DEPTH_STANDARD_NAME,
				ParameterValues.SDN_BOT_DEPTH_UNIT, ParameterValues.SDN_BOT_DEPTH_PARAMETER_URN,
				ParameterValues.SDN_BOT_DEPTH_PARAMETER_NAME, ParameterValues.SDN_BOT_DEPTH_UOM_URN,
				ParameterValues.SDN_BOT_DEPTH_UOM_NAME);
		// Float.valueOf makes the _FillValue attribute a float, the same type as the variable.
		addVariableAttribute(ParameterNames.FILLVALUE, Float.valueOf(ParameterValues.SDN_BOT_DEPTH_FILL_VALUE));
	}

	private static String getLongName(CFModel.FEATURE_TYPE featureType) {
		// Switching on a null featureType throws NullPointerException. profile and any other value
		// take the default branch.
		switch (featureType) {
		case timeSeries:
			return "Bathymetric depth at time series measurement site";
		case trajectory:
			return "Bathymetric depth along trajectory measurement site";
		default:
			return "Bathymetric depth at profile measurement site";
		}
	}
}
