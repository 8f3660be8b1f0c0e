/*
 * Holds attribute and variable names as public static strings, each set once when the class first
 * loads. Some are read through getString from the parameterNames resource bundle, so their text
 * lives in a properties file; the rest are string literals in the code. Static fields initialise
 * from top to bottom, so RESOURCE_BUNDLE is loaded before any field that calls getString. A
 * missing key never stops loading; it leaves a marked placeholder in that field.
 */
package fr.lorlerex.seadatanet.cfpoint.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * There are only static members and a private constructor, so other classes use the fields and
 * getString and cannot create instances.
 */
public class ParameterNames {

	private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.cfpoint.util.parameterNames";

	/**
	 * Loaded for the default locale when the class initialises. If no bundle with this base name
	 * exists, getBundle throws MissingResourceException, class initialisation fails, and no field
	 * here can be read. It must stay above every field that calls getString: a field declared
	 * before it would call getString while it is still null, and that NullPointerException is not
	 * caught by the handler below.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private ParameterNames() {
	}

	/**
	 * Returns the bundle text for key. A missing key returns the key wrapped in exclamation marks
	 * instead of throwing, so getString("maxZ") with no maxZ entry returns "!maxZ!". A null key is
	 * not handled here, because ResourceBundle.getString rejects null with NullPointerException
	 * rather than MissingResourceException.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// The char '!' joins the String key as text rather than being added as a number,
			// because the other operand is a String.
			return '!' + key + '!';
		}
	}
	
	// CL
	public static String INSTANCE = getString("instance");
	/**
	 * Each field keeps the value read at class load, so editing the bundle later has no effect on
	 * a loaded class. The fields are not final, so any assignment elsewhere changes the value
	 * every reader sees.
	 */
	public static String MAXZ = getString("maxZ");
	public static String MAXT = getString("maxT");
	public static String STRING_METADATA = getString("string_metadata");
	public static String STRING_DATA = getString("string_data");
	public static String STRING_SDNREF = getString("string_sdnref");
	public static String REFMAX = getString("refMax");
	
	// BHS
	public static String BEAR = "BEAR";
	/**
	 * Literal names like these, and the later literal groups, do not depend on the bundle, so a
	 * missing or edited properties entry leaves them unchanged.
	 */
	public static String RNGE = "RNGE";
	public static String MAXSITE = "MAXSITE";
	public static String MAXINST = "MAXINST";

	public static String FEATURE_TYPE = getString("featureType");
	public static String TITLE = getString("title");

	// Attributes for to SDNRef
	public static String DATE_UPDATE = getString("dateUpdate");
	/**
	 * LONG_NAME and SDN_LONG_NAME both read the key longName, so they start out with the same
	 * text.
	 */
	public static String LONG_NAME = getString("longName");
	public static String STANDARD_NAME = getString("standardName");
	public static String UNIT = getString("units");
	public static String ANCILLARY_VARIABLE = getString("ancillaryVariables");
	public static String AXIS = getString("axis");
	public static String CALENDAR = getString("calendar");
	public static String COORDINATES = getString("coordinates");

	/** Global attributes **/
	public static String DATA_TYPE  = "data_type";
	public static String FORMAT_VERSION  = "format_version";
	public static String SITE_CODE  = "site_code";
	public static String PLATFORM_CODE = "platform_code"; 
	public static String DATA_MODE  = "data_mode";
	public static String DOA_ESTIMATION_METHOD  = "DoA_estimation_method";
	public static String CALIBRATION_TYPE  = "calibration_type";
	public static String LAST_CALIBRATION_DATE  = "last_calibration_date";
	public static String CALIBRATION_LINK  = "calibration_link";
	public static String SUMMARY  = "summary";
	public static String SOURCE  = "source";
	public static String SOURCE_PLATFORM_CATEGORY_CODE  = "source_platform_category_code";
	public static String INSTITUTION  = "institution";
	public static String INSTITUTION_EDMO_CODE  = "institution_edmo_code";
	public static String DATA_ASSEMBLY_CENTER  = "data_assembly_center";
	public static String ID  = "id";
	public static String HFRADAR_FEATURE_TYPE  = "feature_type";
	public static String GEOSPATIAL_LAT_MIN  = "geospatial_lat_min";
	public static String GEOSPATIAL_LAT_MAX  = "geospatial_lat_max";
	public static String GEOSPATIAL_LON_MIN  = "geospatial_lon_min";
	public static String GEOSPATIAL_LON_MAX  = "geospatial_lon_max";
	public static String GEOSPATIAL_VERTICAL_MIN  = "geospatial_vertical_min";
	public static String GEOSPATIAL_VERTICAL_MAX  = "geospatial_vertical_max";
	public static String TIME_COVERAGE_START  = "time_coverage_start";
	public static String TIME_COVERAGE_END  = "time_coverage_end";
	public static String UPDATE_INTERVAL  = "update_interval";
	public static String CITATION  = "citation";
	public static String DISTRIBUTION_STATEMENT  = "distribution_statement";
	public static String PUBLISHER_NAME  = "publisher_name";
	public static String PUBLISHER_EMAIL  = "publisher_email";
	public static String PUBLISHER_URL  = "publisher_url";
	public static String LICENSE  = "license";
	public static String ACKNOWLEDGMENT  = "acknowledgment";
	public static String DATE_CREATED  = "date_created";
	public static String HISTORY  = "history";
	public static String DATE_MODIFIED  = "date_modified";
	public static String PROCESSING_LEVEL  = "processing_level";
	public static String CONTRIBUTOR_NAME  = "contributor_name";
	public static String CONTRIBUTOR_ROLE  = "contributor_role";
	public static String CONTRIBUTOR_EMAIL  = "contributor_email";
	
	// Argo
	public static String SENSOR = "sensor";
	
	public static String EGO_WMO_PLATFORM_CODE = "wmo_platform_code";
	/**
	 * EGO_SOURCE and EGO_CITATION hold the same literals as SOURCE and CITATION, so each pair
	 * names the same attribute.
	 */
	public static String EGO_SOURCE = "source";
	public static String EGO_PRINCIPAL_INVESTIGATOR_EMAIL = "principal_investigator_email";
	public static String EGO_PROJECT_NAME = "project_name";
	public static String EGO_DEPLOYMENT_CODE = "deployment_code";
	public static String EGO_DEPLOYMENT_LABEL = "deployment_label";
	public static String EGO_CITATION = "citation";
	
	public static String EGO_PRES = "PRES";
	public static String EGO_GLIDER_SERIAL_NO = "GLIDER_SERIAL_NO";
	public static String EGO_PLATFORM_TYPE = "PLATFORM_TYPE";
	public static String EGO_PLATFORM_MAKER = "PLATFORM_MAKER";
	public static String EGO_POSITION_QC = "POSITION_QC";

	public static String EGO_CONVENTIONS = "conventions";

	/**
	 * These come from the bundle again, so an entry that is absent leaves its key in exclamation
	 * marks, such as "!sdnUomUrn!".
	 */
	public static String SDN_PARAMETER_URN = getString("sdnParameterUrn");
	public static String SDN_PARAMETER_NAME = getString("sdnParameterName");
	public static String SDN_UOM_URN = getString("sdnUomUrn");
	public static String SDN_UOM_NAME = getString("sdnUomName");
	public static String SDN_INSTRUMENT_URN = getString("sdnInstrumentUrn");
	public static String SDN_INSTRUMENT_NAME = getString("sdnInstrumentName");
	public static String SDN_FALLRATE_URN = getString("sdnFallrateUrn");
	public static String SDN_FALLRATE_NAME = getString("sdnFallrateName");		

	// SeaDataNet
	
	public static String CONVENTIONS = getString("convention");
	public static String FILLVALUE = getString("fillValue");
	public static String SDN_CONVENTIONS_URN = getString("sdnConventionsUrn");
	public static String FLAG_VALUE = getString("flagValues");
	public static String FLAG_MEANINGS = getString("flagMeanings");
	public static String POSITIVE = getString("positive");
	/**
	 * VALID_RANGE is a literal among bundle-read names, so the properties file does not affect it.
	 */
	public static String VALID_RANGE = "valid_range";
	public static String SDN_LONG_NAME = getString("longName");
	public static String SDN_CF_ROLE = getString("cfRole");
	
	/**
	 * The bundle key here is "_SEADATANET_QC", so the suffix text is whatever that entry maps to;
	 * if the entry is absent, the field becomes "!_SEADATANET_QC!".
	 */
	public static String SUFFIXE_QC = getString("_SEADATANET_QC");
	
	/**
	 * This field reads the key POSITION. From here to SDN_XLINK, every other key is spelled
	 * exactly like its field name.
	 */
	public static String LAT_LONG_PREFIXE = getString("POSITION");
	public static String TIME = getString("TIME");
	public static String LONGITUDE = getString("LONGITUDE");
	public static String LATITUDE = getString("LATITUDE");
	public static String PRESS = getString("PRESS");
	public static String DEPTH = getString("DEPTH");
	public static String HEIGHT = getString("HEIGHT");
	public static String CRS = getString("CRS");
	public static String SDN_CRUISE = getString("SDN_CRUISE");
	public static String SDN_STATION = getString("SDN_STATION");
	public static String SDN_EDMO_CODE = getString("SDN_EDMO_CODE");
	public static String SDN_LOCAL_CDI_ID = getString("SDN_LOCAL_CDI_ID");
	public static String SDN_BOT_DEPTH = getString("SDN_BOT_DEPTH");
	public static String POSITION_SEADATANET_QC = getString("POSITION_SEADATANET_QC");
	public static String SDN_REFERENCE = getString("SDN_REFERENCE");
	public static String SDN_XLINK = getString("SDN_XLINK");
	
	public static String CRS_GRID_MAPPING_NAME = getString("crsGridMappingName");
	public static String CRS_EPSG_CODE = getString("crsEpsgCode");
	public static String CRS_SEMI_MAJOR_AXIS = getString("crsSemiMajorAxis");
	public static String CRS_INVERSE_FLATTENING = getString("crsInverseFlattening");
	public static String GRID_MAPPING = getString("gridMapping");
	
	// HFR Operationnal
	public static String HFR_EWCT = "EWCT";
	/**
	 * The HFR names from here to the end of the class are literals; HFR_QCFLAG and HFR_COMMENT
	 * keep mixed case exactly as written.
	 */
	public static String HFR_NSCT = "NSCT";
	public static String HFR_EWCS = "EWCS";
	public static String HFR_NSCS = "NSCS";
	public static String HFR_GDOP = "GDOP";
	public static String HFR_RDVA = "RDVA";
	public static String HFR_DRVA = "DRVA";
	public static String HFR_VART_QC = "VART_QC";
	public static String HFR_QCFLAG = "QCflag";
	public static String HFR_OWTR_QC = "OWTR_QC";
	public static String HFR_MDFL_QC = "MDFL_QC";
	public static String HFR_CSPD_QC = "CSPD_QC";
	public static String HFR_AVRB_QC = "AVRB_QC";
	public static String HFR_RDCT_QC = "RDCT_QC";
	public static String HFR_GDOP_QC = "GDOP_QC";
	public static String HFR_DDNS_QC = "DDNS_QC";
	public static String HFR_COMMENT = "Comment";
	
	// HFR Reprocessed
	public static String HFR_ADD_OFFSET = "add_offset";
	/**
	 * These are the netCDF packing attribute names: a stored value v is read as v * scale_factor +
	 * add_offset.
	 */
	public static String HFR_SCALE_FACTOR = "scale_factor";
	
}
