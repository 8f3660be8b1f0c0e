/*
 * Holds attribute values as public static fields, each set once when the class loads. The netCDF
 * format labels, the Conventions strings and the semantic headers are literals. Every other field
 * is read through getString from the parameterValues bundle, so the bundle must be initialised
 * first. One field is parsed as a float, so a missing or non-numeric entry for it stops the whole
 * class from loading, while the string fields only receive a placeholder.
 */
package fr.lorlerex.seadatanet.cfpoint.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ParameterValues {

	private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.cfpoint.util.parameterValues";

	/**
	 * Loaded for the default locale during class initialisation and declared ahead of every field
	 * that calls getString, so it is non-null when they run. A missing bundle makes initialisation
	 * fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private ParameterValues() {
	}

	/**
	 * A missing key gives "!key!", for example "!timeUnit!" for an absent timeUnit entry. That
	 * placeholder is accepted by the String fields but not by SDN_BOT_DEPTH_FILL_VALUE.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Literal labels, not read from the bundle.
	 */
	public static String NETCDF_VERSION_3 = "NetCDF";
	public static String NETCDF_VERSION_4 = "NetCDF-4";

	// Global Attribute Values
	
	public static String GLOBAL_ATTR_CONVENTIONS = "SeaDataNet_1.0 CF-1.6";
	public static String GLOBAL_ATTR_CONVENTIONS_SDN_1_0 = "SeaDataNet_1.0";
	public static String GLOBAL_ATTR_CONVENTIONS_CF_1_6 = "CF-1.6";
	public static String GLOBAL_ATTR_CONVENTIONS_OSM_1_2 = "OceanSITES Manual 1.2";
	public static String GLOBAL_ATTR_CONVENTIONS_CIS_SRD_1_4 = "Copernicus-InSituTAC-SRD-1.4";
	public static String GLOBAL_ATTR_CONVENTIONS_CIS_PL_3_1_0 = "CopernicusInSituTAC-ParametersList-3.1.0";
	public static String GLOBAL_ATTR_CONVENTIONS_INSPIRE = "INSPIRE";

	// Variable attributes
	// common
	public static String ANCILLARY_FlAG_MEANINGS = getString("ancillaryFlagMeanings");
	public static String ANCILLARY_LONG_NAME = getString("ancillaryLongName");
	public static String ANCILLARY_CONVENTION = getString("ancillaryConvention");
	public static String ANCILLARY_SDN_CONVENTIONS = getString("ancillarySdnConventionsUrn");
	
	// Longitude
	public static String LONGITUDE_LONG_NAME = getString("longitudeLongName");
	public static String LONGITUDE_STANDARD_NAME = getString("longitudeStandardName");
	public static String LONGITUDE_UNIT = getString("longitudeUnit");
	public static String LONGITUDE_SDN_PARAMETER_URN = getString("longitudeSdnParameterUrn");
	public static String LONGITUDE_SDN_PARAMETER_NAME = getString("longitudeSdnParameterName");
	public static String LONGITUDE_SDN_UOM_URN = getString("longitudeSdnUomUrn");
	public static String LONGITUDE_SDN_UOM_NAME = getString("longitudeSdnUomName");
	public static String LONGITUDE_AXIS = getString("longitudeAxis");
	// Latitude
	public static String LATITUDE_LONG_NAME = getString("latitudeLongName");
	public static String LATITUDE_STANDARD_NAME = getString("latitudeStandardName");
	public static String LATITUDE_UNIT = getString("latitudeUnit");
	public static String LATITUDE_SDN_PARAMETER_URN = getString("latitudeSdnParameterUrn");
	public static String LATITUDE_SDN_PARAMETER_NAME = getString("latitudeSdnParameterName");
	public static String LATITUDE_SDN_UOM_URN = getString("latitudeSdnUomUrn");
	public static String LATITUDE_SDN_UOM_NAME = getString("latitudeSdnUomName");
	public static String LATITUDE_AXIS = getString("latitudeAxis");
	// Time
	public static String TIME_LONG_NAME = getString("timeLongName");
	public static String TIME_STANDARD_NAME = getString("timeStandardName");
	public static String TIME_UNIT = getString("timeUnit");
	public static String TIME_SDN_PARAMETER_URN = getString("timeSdnParameterUrn");
	public static String TIME_SDN_PARAMETER_NAME = getString("timeSdnParameterName");
	public static String TIME_SDN_UOM_URN = getString("timeSdnUomUrn");
	public static String TIME_SDN_UOM_NAME = getString("timeSdnUomName");
	public static String TIME_CALENDAR = getString("timeCalendar");
	public static String TIME_AXIS = getString("timeAxis");
	// Z
	public static String Z_AXIS = getString("zAxis");
	/**
	 * Z has several alternative vertical names and two positive directions, rather than the single
	 * name, unit and axis set used for longitude, latitude and time.
	 */
	public static String Z_DEPTH = getString("zDepth");
	public static String Z_DEPTH_BELOW_SEA_FLOOR = getString("zDepthBelowSeaFloor");
	public static String Z_PRESSURE = getString("zPressure");
	public static String Z_HEIGHT = getString("zHeight");
	public static String Z_HEIGHT_ABOVE_SEA_FLOOR = getString("zHeightAboveSeaFloor");
	public static String Z_POSITIVE_DOWN = getString("zPositiveDown");
	public static String Z_POSITIVE_UP = getString("zPositiveUp");
	
	
	/** Sdn Reference Vars **/
	// BOT_DEPTH
	public static String SDN_BOT_DEPTH_UNIT = getString("sdnBotDepthUnit");
	public static String SDN_BOT_DEPTH_PARAMETER_URN = getString("sdnBotDepthParameterUrn");
	public static String SDN_BOT_DEPTH_PARAMETER_NAME = getString("sdnBotDepthParameterName");
	public static String SDN_BOT_DEPTH_UOM_URN = getString("sdnBotDepthUomUrn");
	public static String SDN_BOT_DEPTH_UOM_NAME = getString("sdnBotDepthUomName");
	public static String SDN_BOT_DEPTH_STANDARD_NAME = getString("sdnBotDepthStandarName");
	public static String SDN_BOT_DEPTH_LONG_NAME = getString("sdnBotDepthLongName");
	/**
	 * Parsed while the class loads. If sdnBotDepthFillValue is missing, getString returns
	 * "!sdnBotDepthFillValue!" and Float.parseFloat throws NumberFormatException. The class then
	 * fails with ExceptionInInitializerError and no field here can be used. An entry such as "1.5"
	 * parses to 1.5f.
	 */
	public static float SDN_BOT_DEPTH_FILL_VALUE = Float.parseFloat(getString("sdnBotDepthFillValue"));
	// EDMO
	public static String SDN_EDMO_CODE_LONG_NAME = getString("sdnEdmoCodeLongName");
	public static String SDN_LOCAL_CDI_ID = getString("sdnLocalCdiId");
	// REFERENCE
	public static String SDN_REFERENCE_LONG_NAME = getString("sdnReferenceLongName");
	// XLINK
	public static String SDN_XLINK_LONG_NAME = getString("sdnXLinkLongName");
	// CRUISE
	public static String SDN_CRUISE_LONG_NAME = getString("sdnCruiseLongName");
	// STATION

	public static String SDN_STATION_LONG_NAME = getString("sdnStationLongName");

	/**
	 * These CRS texts stay strings even where they describe numbers, so nothing is parsed and a
	 * missing entry only leaves a placeholder.
	 */
	public static String SDN_CRS_GRID_MAPPING_NAME = getString("sdnCrsGrid_mapping_name");
	public static String SDN_CRS_ESPSG_CODE = getString("sdnCrsEpsg_code");
	public static String SDN_CRS_SEMI_MAJOR_AXIS = getString("sdnCrsSemi_major_axis");
	public static String SDN_CRS_INVERSE_FLATTENING = getString("sdnCrsInverse_flattening");
	public static String SDN_CRS_DEFAULT_VALUE = getString("sdnCrsDefaultValue");
	
	public static String GRID_MAPPING_CRS = getString("gridMappingCrs");
	
	// fill Value

	public static String DEFAULT_FILLVALUE = getString("defaultFillValue");

	// SDN_CRUISE long names per feature type
	public static String SDN_CRUISE_LONG_NAME_CRUISE_PROFILE = getString("sdnCruiseLongNameCruiseProfile");
	public static String SDN_CRUISE_LONG_NAME_CRUISE_TIME_SERIES = getString("sdnCruiseLongNameCruiseTimeSeries");
	public static String SDN_CRUISE_LONG_NAME_CRUISE_TRAJECTORY = getString("sdnCruiseLongNameCruiseTrajectory");

	// Calibration Type
	public static String CALIBRATION_TYPE_NONE = getString("calibrationType_none");
	public static String CALIBRATION_TYPE_IDEAL = getString("calibrationType_ideal");
	public static String CALIBRATION_TYPE_APM = getString("calibrationType_apm");	
	public static String CALIBRATION_TYPE_FULL = getString("calibrationType_full");	
	public static String CALIBRATION_TYPE_INTERNAL = getString("calibrationType_internal");	
	public static String CALIBRATION_TYPE_PHYSICAL = getString("calibrationType_physical");	
	public static String CALIBRATION_TYPE_AEA = getString("calibrationType_aea");
	
	// Ego
	
	public static String EGO_WMO_PLATFORM_CODE = getString("ego_wmo_platform_code");
	public static String EGO_SOURCE = getString("ego_source");
	public static String EGO_PRINCIPAL_INVESTIGATOR_EMAIL = getString("ego_principal_investigator_email");
	public static String EGO_PROJECT_NAME = getString("ego_project_name");
	public static String EGO_DEPLOYMENT_CODE = getString("ego_deployment_code");
	public static String EGO_DEPLOYMENT_LABEL = getString("ego_deployment_label");
	public static String EGO_CITATION = getString("ego_citation");

	/**
	 * Literal prefixes ending in "::", not read from the bundle, so the properties file cannot
	 * change them.
	 */
	public static String SEMANTIC_HEADER_SDN_P06 = "SDN:P06::";
	public static String SEMANTIC_HEADER_SDN_P061 = "SDN:P061::";
	
}
