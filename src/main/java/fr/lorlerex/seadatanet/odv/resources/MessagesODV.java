/*
 * Loads one resource bundle when the class is first used and copies each message text into a
 * public constant, so the rest of the program reads texts as plain fields instead of doing
 * lookups. Every constant is filled by getString during static initialisation, so the bundle is
 * read once, with the default locale in force at that moment, and later locale changes do not
 * alter the constants. A key absent from the bundle does not stop loading; its constant holds the
 * key framed by exclamation marks instead. The class holds only static members and cannot be
 * instantiated.
 */
package fr.lorlerex.seadatanet.odv.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class MessagesODV {
	
	/**
	 * Base name resolved on the class path; the messages properties file must sit in the package
	 * path written here, not beside this class.
	 */
	private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.odvsdn2cfpoint.resources.messages"; //$NON-NLS-1$
	/**
	 * Must stay declared above the message constants: static fields initialise in text order, and
	 * getString would otherwise read a null bundle. If no bundle of that name is found, getBundle
	 * throws MissingResourceException here, which surfaces as an ExceptionInInitializerError on
	 * first use of the class.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static final String MAPPING_IS_VOCAB_V1 = getString( "mapping_is_vocab_v1"); //$NON-NLS-1$
	public static final String bodcReplacement = getString( "bodcReplacement"); //$NON-NLS-1$
	public static final String bodcErrorInReference = getString( "bodcErrorInReference"); //$NON-NLS-1$
	public static final String ERROR_PARSE_FILE = getString( "error_parse_file"); //$NON-NLS-1$
	public static final String ERROR_PARSE_SUBJECT_PARAMETER = getString( "error_parse_subject_parameter"); //$NON-NLS-1$
	public static final String ERROR_PARSE_OBJECT_PARAMETER = getString( "error_parse_object_parameter"); //$NON-NLS-1$
	public static final String ERROR_OBJECT_PARAMETER_NOT_FOUND = getString( "error_object_parameter_not_found"); //$NON-NLS-1$
	public static final String ERROR_PARSE_UNIT_PARAMETER = getString( "error_parse_unit_parameter"); //$NON-NLS-1$
	public static final String ERROR_UNIT_PARAMETER_NOT_FOUND = getString( "error_unit_parameter_not_found"); //$NON-NLS-1$
	public static final String ERROR_PARSE_SEMANTIC_HEADER_START_PARAM = getString( "error_parse_semantic_header_start_param"); //$NON-NLS-1$
	public static final String ERROR_PARSE_COLUMN_HEADER_ROW = getString( "error_parse_column_header_row"); //$NON-NLS-1$
	public static final String ERROR_PARSE_EXPECTED_PARAMETER = getString("error_parse_expected_parameter"); //$NON-NLS-1$
	public static final String ERROR_DETECT_VERTICAL_REFERENCE = getString("error_detect_vertical_reference"); //$NON-NLS-1$
	public static final String ERROR_INPUTPATH_NOTFOUND = getString("error_inputpath_notfound"); //$NON-NLS-1$
	public static final String ERROR_INPUTPATH_NOTFILE = getString("error_inputpath_notfile"); //$NON-NLS-1$
	public static final String ERROR_INPUT_FILE = getString("error_input_file"); //$NON-NLS-1$
	public static final String ERROR_OUTPUTPATH_NOTWRITE = getString("error_outputPath_notwrite"); //$NON-NLS-1$
	public static final String ERROR_OUTPUTPATH_NOTCREATE = getString("error_outputPath_notcreate"); //$NON-NLS-1$
	public final static String ERROR_INPUT_OUTPUT_PATH_EQUAL = getString("error_input_output_path_equal"); //$NON-NLS-1$
	public static final String ERROR_OUTPUTPATH_NOTDIR = getString("error_outputPath_notdir"); //$NON-NLS-1$
	public static final String ERROR_FILE_NOTFOUND = getString("error_file_notfound"); //$NON-NLS-1$
	public static final String ERROR_FILE_CLOSE = getString("error_file_close"); //$NON-NLS-1$
	public static final String ERROR_FILE_WRITE = getString("error_file_write"); //$NON-NLS-1$
	public static final String ERROR_PARSE_SEMANTIC_HEADER = getString("error_parse_semantic_header"); //$NON-NLS-1$
	public static final String ERROR_SDN_NOT_COMPLIANT = getString("error_SDN_not_compliant"); //$NON-NLS-1$
	public static final String ERROR_NB_MAX_STATION_INVALID = getString("error_nb_max_station_invalid"); //$NON-NLS-1$
	public static final String ERROR_NB_MAX_RECORD_INVALID = getString("error_nb_max_record_invalid"); //$NON-NLS-1$

	public static final String ERROR_INPUT_TYPE_INVALID = getString("error_input_type_invalid"); //$NON-NLS-1$
	public static final String ERROR_CREATING_CFPOINT_GLOBALATTR = getString("error_creating_cfpoint_globalAttr"); //$NON-NLS-1$

	public static final String ERROR_GET_CFPOINT_DIMS = getString("error_get_cfpoint_dims"); //$NON-NLS-1$
	public static final String ERROR_VARIABLE_NAME_NOT_FOUND = getString("error_variable_name_not_found"); //$NON-NLS-1$

	public static final String ERROR_SET_VARIABLE_VALUE = getString("error_set_variable_value"); //$NON-NLS-1$
	public final static String ERROR_Z_VARIABLE_NAME_NOT_FOUND = getString("error_z_variable_name_not_found"); //$NON-NLS-1$
	public static final String ERROR_CREATING_CFPOINT_METADATA = getString("error_creating_cfpoint_metadata"); //$NON-NLS-1$
	public static final String ERROR_BAD_VALUES_NUMBER = getString("error_bad_values_number"); //$NON-NLS-1$
	public static final String ERROR_PARSING_DATA = getString("error_parsing_data"); //$NON-NLS-1$
    public static final String NOT_IMPLEMENTED_FORMAT= getString("not_implemented_format"); //$NON-NLS-1$
	public static final String ERROR_DETECT_INPUT_TYPE = getString("error_detect_input_type"); //$NON-NLS-1$
	public static final String ERROR_DETECT_INPUT_TYPE2 = getString("error_detect_input_type2"); //$NON-NLS-1$
	public static final String VOCAB_MAPPING_NOT_FOUND = getString("vocab_mapping_not_found"); //$NON-NLS-1$
	public static final String VOCAB_LOAD_ERROR = getString("vocab_load_error"); //$NON-NLS-1$
	public static final String OUTPUTPATH_CREATE = getString("outputPath_create"); //$NON-NLS-1$
	public static final String START_CONVERSION = getString("start_conversion"); //$NON-NLS-1$
	public static final String END_CONVERSION = getString("end_conversion"); //$NON-NLS-1$
	public static final String ERROR_CONVERSION = getString("error_conversion"); //$NON-NLS-1$

	public static final String ERROR_WRONG_SIZE_METADATA = getString("error_wrong_size_metadata"); //$NON-NLS-1$
	public static final String ERROR_TIMESERIES_Z_NOT_CONSTANT = getString("error_timeseries_z_not_constant"); //$NON-NLS-1$
	public final static String ERROR_END_ISO_DATE_MUST_BE_TISO = getString("error_end_iso_date_must_be_tiso"); //$NON-NLS-1$

	private MessagesODV() { // static class so private constructor
	}

	/**
	 * Only a missing key is caught; other failures, such as a null key, propagate to the caller.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A char plus a String concatenates, so a missing key such as "some_key" returns
			// "!some_key!", which keeps class loading going and makes the gap visible wherever the
			// text is shown.
			return '!' + key + '!';
		}
	}
	
}
