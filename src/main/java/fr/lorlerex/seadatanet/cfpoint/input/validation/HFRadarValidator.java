/*
 * Validates an HF radar NetCDF file through the hooks of Validator, logging each problem and
 * raising the shared hasErrors or hasWarnings flags instead of stopping. checkNetCdfFileId stores
 * radial or total in the shared model, and every later hook reads it through isRadial, so it must
 * run first. checkSpecificDimensions likewise stores the grid layout. A ValidationException from a
 * helper ends the checks of one variable only, and the loop moves on to the next.
 */
package fr.lorlerex.seadatanet.cfpoint.input.validation;

import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.HFRADAR_DIMENSIONS_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.HFRADAR_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.util.HFRadarQcLongNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Checks of a SeaDataNet HF radar NetCDF file, radial (with an RDVA variable) or total, on a
 * BEAR/RNGE or LATITUDE/LONGITUDE grid. The feature type stays unset: the coordinate checks of
 * the base follow the HF radar format and dimension layout set here.
 */
public class HFRadarValidator extends Validator {

	/**
	 * Logs every finding. Error lines carry a bracketed section such as "[global attributes]".
	 */
	private static final Logger logger = LogManager.getLogger(HFRadarValidator.class);

	/** Mandatory global attributes of an HF radar file */
	private static final List<String> GLOBAL_ATTRIBUTES = List.of(ParameterNames.DATA_TYPE, ParameterNames.FORMAT_VERSION,
			ParameterNames.SITE_CODE, ParameterNames.PLATFORM_CODE, ParameterNames.DATA_MODE, ParameterNames.DOA_ESTIMATION_METHOD,
			ParameterNames.CALIBRATION_TYPE, ParameterNames.LAST_CALIBRATION_DATE, ParameterNames.CALIBRATION_LINK,
			ParameterNames.SUMMARY, ParameterNames.SOURCE, ParameterNames.SOURCE_PLATFORM_CATEGORY_CODE, ParameterNames.INSTITUTION,
			ParameterNames.INSTITUTION_EDMO_CODE, ParameterNames.DATA_ASSEMBLY_CENTER, ParameterNames.ID,
			ParameterNames.TIME_COVERAGE_START, ParameterNames.TIME_COVERAGE_END,
			ParameterNames.UPDATE_INTERVAL, ParameterNames.CITATION, ParameterNames.DISTRIBUTION_STATEMENT,
			ParameterNames.PUBLISHER_NAME, ParameterNames.PUBLISHER_EMAIL, ParameterNames.PUBLISHER_URL, ParameterNames.LICENSE,
			ParameterNames.ACKNOWLEDGMENT, ParameterNames.DATE_CREATED, ParameterNames.HISTORY, ParameterNames.DATE_MODIFIED,
			ParameterNames.PROCESSING_LEVEL, ParameterNames.CONTRIBUTOR_NAME, ParameterNames.CONTRIBUTOR_ROLE,
			ParameterNames.CONTRIBUTOR_EMAIL);

	/** Global attributes describing the radial measurement: they may be empty in a total file */
	private static final List<String> RADIAL_GLOBAL_ATTRIBUTES = List.of(ParameterNames.DOA_ESTIMATION_METHOD,
			ParameterNames.CALIBRATION_TYPE, ParameterNames.LAST_CALIBRATION_DATE, ParameterNames.CALIBRATION_LINK);

	/** Global attributes holding a number */
	private static final List<String> NUMERIC_GLOBAL_ATTRIBUTES = List.of(ParameterNames.GEOSPATIAL_LAT_MIN,
			ParameterNames.GEOSPATIAL_LAT_MAX, ParameterNames.GEOSPATIAL_LON_MIN, ParameterNames.GEOSPATIAL_LON_MAX,
			ParameterNames.GEOSPATIAL_VERTICAL_MIN, ParameterNames.GEOSPATIAL_VERTICAL_MAX);

	/** Current variables checked as geophysical variables */
	private static final List<String> DATA_VARIABLES = List.of(ParameterNames.HFR_EWCT, ParameterNames.HFR_NSCT,
			ParameterNames.HFR_EWCS, ParameterNames.HFR_NSCS, ParameterNames.HFR_GDOP, ParameterNames.HFR_RDVA, ParameterNames.HFR_DRVA);

	/** QC variables of the current variables (they arrive among the geophysical variables) */
	private static final List<String> QC_VARIABLES = List.of(ParameterNames.HFR_QCFLAG, ParameterNames.HFR_OWTR_QC,
			ParameterNames.HFR_MDFL_QC, ParameterNames.HFR_VART_QC, ParameterNames.HFR_CSPD_QC, ParameterNames.HFR_AVRB_QC,
			ParameterNames.HFR_RDCT_QC, ParameterNames.HFR_GDOP_QC, ParameterNames.HFR_DDNS_QC);

	public HFRadarValidator(NetcdfFile inputFile) {
		super(inputFile, CFModel.NETCDF_FORMAT.HFRadar);
	}

	/**
	 * Before checkNetCdfFileId has set a format, a format that is not radial reads as false here.
	 */
	private boolean isRadial() {
		return model.getHfradarFormat() == HFRADAR_FORMAT.HFRADAR_RADIAL;
	}

	/**
	 * A file with a radial velocity variable (RDVA) is a radial file, any other a total file.
	 */
	@Override
	protected void checkNetCdfFileId(NetcdfFile netcdfFile) {
		// Detection rests only on a variable named RDVA existing, not on its type or content.
		if (netcdfFile.findVariable(ParameterNames.HFR_RDVA) != null) {
			model.setHfradarFormat(HFRADAR_FORMAT.HFRADAR_RADIAL);
		} else {
			model.setHfradarFormat(HFRADAR_FORMAT.HFRADAR_TOTAL);
		}
		logger.info("HF radar file format: " + model.getHfradarFormat());
	}

	/**
	 * Conventions shall name SeaDataNet and CF (error), and should name OceanSITES and INSPIRE
	 * (warning), as the HF radar data model does.
	 */
	@Override
	protected void checkGlobalAttributeConvention(Attribute conventions) {
		// Each expected convention is tested as a substring, so all of them may appear in one
		// value, in any order and among other text.
		String value = conventions.getStringValue();
		// Two missing mandatory conventions give two separate error lines.
		for (String convention : List.of(ParameterValues.GLOBAL_ATTR_CONVENTIONS_SDN_1_0, ParameterValues.GLOBAL_ATTR_CONVENTIONS_CF_1_6)) {
			if (!value.contains(convention)) {
				logger.error("[global attributes] Mandatory global attribute 'Conventions' value is not valid: " + value + " (expecting string containing : " + convention + ")");
				hasErrors = true;
			}
		}
		for (String convention : List.of(ParameterValues.GLOBAL_ATTR_CONVENTIONS_OSM_1_2, ParameterValues.GLOBAL_ATTR_CONVENTIONS_INSPIRE)) {
			if (!value.contains(convention)) {
				logger.warn("[global attributes] Global attribute 'Conventions' does not contain : " + convention);
				hasWarnings = true;
			}
		}
	}

	@Override
	protected void checkSpecificGlobalAttributes(NetcdfFile inputFile) {
		for (String name : GLOBAL_ATTRIBUTES) {
			// The flag is false only for a radial attribute in a total file. For example,
			// calibration_type in a total file gives false || false = false, in a radial file
			// true, and summary in a total file gives false || true = true.
			checkGlobalAttributePresentNotEmpty(name, isRadial() || !RADIAL_GLOBAL_ATTRIBUTES.contains(name));
		}
		// Numeric attributes only need to be present. They are not in GLOBAL_ATTRIBUTES, so no
		// emptiness test applies to them.
		for (String name : NUMERIC_GLOBAL_ATTRIBUTES) {
			Attribute att = checkGlobalAttributePresent(name);
			// Only a text value is tested, so an attribute stored with a numeric type passes. A
			// null result skips the test.
			if (att != null && att.isString() && !isNumeric(att.getStringValue())) {
				logger.error("[global attributes] Global attribute '" + name + "' shall be numeric, value found is '" + att.getStringValue() + "'");
				hasErrors = true;
			}
		}
		// Read straight from the file, so it is tested even if the presence loop above already
		// logged it.
		Attribute calibration = inputFile.findGlobalAttribute(ParameterNames.CALIBRATION_TYPE);
		// Only a radial file with a non-blank value is tested; a blank value is left to the
		// emptiness check above.
		if (isRadial() && calibration != null && calibration.getStringValue() != null && !calibration.getStringValue().trim().isEmpty()) {
			List<String> allowed = List.of(ParameterValues.CALIBRATION_TYPE_NONE, ParameterValues.CALIBRATION_TYPE_IDEAL, ParameterValues.CALIBRATION_TYPE_APM,
					ParameterValues.CALIBRATION_TYPE_FULL, ParameterValues.CALIBRATION_TYPE_INTERNAL, ParameterValues.CALIBRATION_TYPE_PHYSICAL,
					ParameterValues.CALIBRATION_TYPE_AEA);
			// Compared after trimming and ignoring case, so surrounding spaces or another letter
			// case still match. An unknown value is a warning, not an error.
			if (allowed.stream().noneMatch(calibration.getStringValue().trim()::equalsIgnoreCase)) {
				logger.warn("[global attributes] Global attribute 'calibration_type' value is unknown: '" + calibration.getStringValue() + "'. Allowed values are [" + String.join(",", allowed) + "]");
				hasWarnings = true;
			}
		}
	}

	/**
	 * TIME and DEPTH are mandatory, with BEAR and RNGE (polar grid) or else LATITUDE and LONGITUDE
	 * (regular grid), which sets the dimension layout.
	 */
	@Override
	protected void checkSpecificDimensions(NetcdfFile inputFile, CFModel model) {
		// Both are tested and reported separately, before the grid is chosen.
		for (String name : List.of(ParameterNames.TIME, ParameterNames.DEPTH)) {
			if (inputFile.findDimension(name) == null) {
				logger.error("[dimensions] Mandatory dimension '" + name + "' not found.");
				hasErrors = true;
			}
		}
		// BEAR and RNGE count only together. A file with just one of them falls to the
		// LATITUDE/LONGITUDE layout and then needs both of those. A file with neither pair is
		// still set to that layout while the error is logged.
		if (inputFile.findDimension(ParameterNames.BEAR) != null && inputFile.findDimension(ParameterNames.RNGE) != null) {
			model.setHfradarDimensionsFormat(HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE);
		} else {
			model.setHfradarDimensionsFormat(HFRADAR_DIMENSIONS_FORMAT.HFRADAR_LATLON);
			if (inputFile.findDimension(ParameterNames.LATITUDE) == null || inputFile.findDimension(ParameterNames.LONGITUDE) == null) {
				logger.error("[dimensions] Mandatory dimensions 'BEAR' and 'RNGE', or 'LATITUDE' and 'LONGITUDE', not found.");
				hasErrors = true;
			}
		}
		List<String> allowed = List.of(ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.BEAR, ParameterNames.RNGE, ParameterNames.LATITUDE,
				ParameterNames.LONGITUDE, ParameterNames.MAXSITE, ParameterNames.MAXINST, ParameterNames.REFMAX);
		for (Dimension dim : inputFile.getDimensions()) {
			// Every other dimension is an error unless its name begins with STRING. For example,
			// STRING50 is accepted, while a dimension named DEPTH2 is an error.
			if (!allowed.contains(dim.getShortName()) && !dim.getShortName().startsWith("STRING")) {
				logger.error("[dimensions] Unauthorized dimension for SeaDataNet HF radar file: " + dim.getShortName());
				hasErrors = true;
			}
		}
	}

	@Override
	protected void checkSpecificSDNVars() {
		// One value for the whole file
		DataType[] text = new DataType[] { DataType.CHAR };
		String[] textDims = new String[] { "STRING" };
		checkSdnVariable(ParameterNames.SDN_CRUISE, text, textDims, null);
		checkSdnVariable(ParameterNames.SDN_STATION, text, textDims, null);
		// SDN_CRUISE and SDN_STATION pass null, so any non-empty long_name is accepted. The CDI id
		// and EDMO code need their fixed long_name.
		checkSdnVariable(ParameterNames.SDN_LOCAL_CDI_ID, text, textDims, ParameterValues.SDN_LOCAL_CDI_ID);
		// EDMO codes may be stored as SHORT or INT.
		checkSdnVariable(ParameterNames.SDN_EDMO_CODE, new DataType[] { DataType.SHORT, DataType.INT },
				new String[] { ParameterNames.MAXINST }, ParameterValues.SDN_EDMO_CODE_LONG_NAME);
		// Content checks follow the structure checks. Each value is read only when the model holds
		// the variable, so an absent one is never read.
		try {
			// A value of only spaces counts as empty. A single read failure covers both variables
			// and counts as one error.
			if (model.getVariable(CFModel.VAR_CATEGORY.SDN, ParameterNames.SDN_CRUISE) != null && getValidationReader().getFRadarSDNCruise().trim().isEmpty()) {
				logger.error("[variables] Variable " + ParameterNames.SDN_CRUISE + " is empty.");
				hasErrors = true;
			}
			if (model.getVariable(CFModel.VAR_CATEGORY.SDN, ParameterNames.SDN_STATION) != null && getValidationReader().getFRadarSDNStation().trim().isEmpty()) {
				logger.error("[variables] Variable " + ParameterNames.SDN_STATION + " is empty.");
				hasErrors = true;
			}
		} catch (IOException e) {
			logger.error("[variables] Unable to read " + ParameterNames.SDN_CRUISE + " or " + ParameterNames.SDN_STATION + ": " + e.getMessage());
			hasErrors = true;
		}

		// Runs before the model is asked which reference form the file uses. When both answers are
		// true, only SDN_REFERENCES is checked; when neither is, no reference variable is checked.
		detectReferencesType();
		if (model.hasSDNReferences()) {
			checkSdnVariable(ParameterNames.SDN_REFERENCE, text, textDims, ParameterValues.SDN_REFERENCE_LONG_NAME);
		} else if (model.hasSDNXLinks()) {
			// SDN_XLINK holds REFMAX strings per file, unlike the single SDN_REFERENCES string.
			checkSdnVariable(ParameterNames.SDN_XLINK, text, new String[] { ParameterNames.REFMAX, "STRING" }, ParameterValues.SDN_XLINK_LONG_NAME);
		}
	}

	/**
	 * Checks a mandatory SDN variable: type, dimensions and long_name (the expected one, or any
	 * non-empty text when expectedLongName is null).
	 */
	private void checkSdnVariable(String name, DataType[] types, String[] dims, String expectedLongName) {
		// Structure and long_name checks run in order on one variable. A ValidationException from
		// any of them stops the rest for that variable and is logged, not rethrown, so the caller
		// goes on.
		try {
			Variable var = checkVarPresenceAndTypes(name, types, CFModel.VAR_CATEGORY.SDN, PRESENCE.MANDATORY);
			checkVariableDimensions(var, dims);
			Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
			if (expectedLongName == null) {
				checkAttributeStringNotEmpty(var, attr, PRESENCE.MANDATORY);
			} else {
				checkAttributeValueIsExpectedString(var, attr, expectedLongName);
			}
		} catch (ValidationException e) {
			logger.error("Check on variable aborted " + name);
		}
	}

	@Override
	protected void checkSpecificCoordVars() {
		// N/A in HF radar
	}

	/**
	 * Checks the current variables (RDVA and DRVA are mandatory in a radial file, EWCT and NSCT in
	 * a total file). The other variables of the HF radar data model (grid, sites, instruments) are
	 * not checked.
	 */
	@Override
	protected void checkSpecificGeophysicalVars(String zVarName) {
		// Presence is required per format. A total file missing NSCT gets an error, while a radial
		// file needs neither EWCT nor NSCT.
		List<String> mandatory = isRadial() ? List.of(ParameterNames.HFR_RDVA, ParameterNames.HFR_DRVA) : List.of(ParameterNames.HFR_EWCT, ParameterNames.HFR_NSCT);
		for (String name : mandatory) {
			try {
				// A ValidationException here only skips the presence check of that name; the
				// attribute loop below does not depend on it.
				checkVarPresence(name, CFModel.VAR_CATEGORY.GEOPH, PRESENCE.MANDATORY);
			} catch (ValidationException e) {
				logger.error("Check on variable aborted " + name);
			}
		}
		// Iterates the geophysical variables the model collected, so any data variable present is
		// checked whatever the format. QC variables share this map and are skipped here, left to
		// checkSpecificGeophysicalQCVars.
		for (Variable var : model.getGeophysicalVars().values()) {
			if (!DATA_VARIABLES.contains(var.getShortName())) {
				continue;
			}
			// None of these calls can throw ValidationException, since there is no try here, so
			// each finding is logged and the loop continues.
			checkGeophysicalVariableDimensions(var);
			Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, PRESENCE.MANDATORY);
			attr = checkAttributePresence(var, ParameterNames.STANDARD_NAME, PRESENCE.OPTIONAL_RECOMMENDED);
			checkAttributeStringNotEmpty(var, attr, PRESENCE.OPTIONAL_RECOMMENDED);
			attr = checkAttributePresence(var, ParameterNames.UNIT, PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, PRESENCE.MANDATORY);
			attr = checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE, PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, PRESENCE.MANDATORY);
			// The P01 parameter and P06 unit pairs are mandatory; the L22 instrument pair is
			// optional.
			checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P01", ParameterNames.SDN_PARAMETER_URN, ParameterNames.SDN_PARAMETER_NAME, PRESENCE.MANDATORY);
			checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P06", ParameterNames.SDN_UOM_URN, ParameterNames.SDN_UOM_NAME, PRESENCE.MANDATORY);
			checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22", ParameterNames.SDN_INSTRUMENT_URN, ParameterNames.SDN_INSTRUMENT_NAME, PRESENCE.OPTIONAL);
		}
	}

	/**
	 * Every QC variable of the format's long_name table (HFRadarQcLongNames) is mandatory; a QC
	 * variable of the other format is checked too, and its long_name is then reported. AVRB_QC and
	 * RDCT_QC hold one flag per time, the others one per grid cell.
	 */
	@Override
	protected void checkSpecificGeophysicalQCVars() {
		// The chosen table decides which QC names are mandatory. In a radial file, a name found
		// only in the total table is checked as optional.
		Map<String, String> expected = isRadial() ? HFRadarQcLongNames.HfrRadialQcLongNames : HFRadarQcLongNames.HfrTotalQcLongNames;
		for (String name : QC_VARIABLES) {
			try {
				// Every QC variable must be BYTE, whatever the format.
				Variable var = checkVarPresenceAndType(name, DataType.BYTE, CFModel.VAR_CATEGORY.GEOPH,
						expected.containsKey(name) ? PRESENCE.MANDATORY : PRESENCE.OPTIONAL);
				// A null variable skips the dimension and attribute checks.
				if (var != null) {
					// For example, AVRB_QC must have TIME as its only dimension, while GDOP_QC
					// goes through the geophysical dimension check.
					if (name.equals(ParameterNames.HFR_AVRB_QC) || name.equals(ParameterNames.HFR_RDCT_QC)) {
						checkVariableDimensions(var, new String[] { ParameterNames.TIME });
					} else {
						checkGeophysicalVariableDimensions(var);
					}
					checkQCVarAttributes(var);
				}
			} catch (ValidationException e) {
				logger.error("Check on variable aborted " + name);
			}
		}
	}
}
