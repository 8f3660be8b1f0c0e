/*
 * Checks an opened NetCDF CF-Point file against SeaDataNet rules, logging each finding and raising
 * the hasErrors, hasWarnings and hasDeprecated flags instead of stopping at the first problem.
 * validate runs the identity, global attribute, dimension and variable checks in that order. The
 * variable pass detects the z axis, sorts every file variable into the CFModel's SDN, coordinate,
 * QC and geophysical lists, then checks coordinates from those lists. Subclasses supply
 * format-specific steps through the abstract hooks and reuse the protected check helpers.
 * validateData then passes the filled model to ValidatorData and copies its error and warning
 * flags here.
 */
package fr.lorlerex.seadatanet.cfpoint.input.validation;

import fr.lorlerex.seadatanet.cfpoint.MessagesCFPoint;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFDataModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.FEATURE_TYPE;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.HFRADAR_DIMENSIONS_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.HFRADAR_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.NETCDF_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.util.HFRadarQcLongNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnQcVariable;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Validate input NetCDF CF-Point file .
 *
 */
public abstract class Validator {

	/**
	 * Every finding from this class and its subclasses' inherited checks goes through this logger;
	 * the flags only record that at least one finding of a kind happened, so the log is the only
	 * place that says what and where.
	 */
	private static final Logger logger = LogManager.getLogger(Validator.class);

	
	/**
	 * Flag to say if variable is mandatory/optional
	 */
	public enum PRESENCE {
		/**
		 * Sets how an absence is reported: checkAttributePresence logs an error and raises
		 * hasErrors for a missing MANDATORY attribute, logs a warning and raises hasWarnings for
		 * OPTIONAL_RECOMMENDED, and stays silent for OPTIONAL. checkVarPresence throws
		 * ValidationException only for a missing MANDATORY variable.
		 */
		MANDATORY,
		OPTIONAL,
		OPTIONAL_RECOMMENDED
	};

	/**
	 * Input NetCDF-CfPoint file
	 */
	protected NetcdfFile inputFile;
	
	/**
	 * Flag to set when an error is found during NetCDF-CF Point validation
	 */
	protected boolean hasErrors = false;

	/**
	 * Flag to set when a warning is found during NetCDF-CF Point validation
	 */
	protected boolean hasWarnings = false;

	/**
	 * Flag to set when a deprecated BODC list value is found during NetCDF-CF Point validation
	 */
	protected boolean hasDeprecated = false;

	/**
	 * Data model associated to this validation
	 */
	protected CFModel model;

	/**
	 * Data model to set with data contained in the input file
	 */
	private CFDataModel dataModel;

	/**
	 * Helper for data validation
	 */
	private ValidatorData validationReader;
	
	/**
	 * Type of geographical coordinates
	 */
	public enum GeoCoord {LAT, LON};
	
	
	
	
	/**
	 * Constructor	
	 * @param inputFile The netCdfFile which shall be validated
	 * @param format NetCDF format of the input file
	 */
	public Validator(NetcdfFile inputFile, NETCDF_FORMAT format) {
		// The format goes into the model before any check runs, because checkGlobalAttributes,
		// detectZVar and the coordinate checks all branch on model.getNetcdfFormat().
		// ValidatorData is built on the same open file so that validateData can read data from it
		// later.
		this.inputFile = inputFile;
		this.model = new CFModel();
		this.model.setNetcdfFormat(format);
		this.dataModel = new CFDataModel();
		validationReader  = new ValidatorData(inputFile);
	}
	
	/**
	 * Check input file
	 * @return  Model created from validated input file
	 */
	public CFModel validate() {
		// The order matters: the variable checks branch on the feature type and HF radar layout
		// held in the model, so anything the identity, global attribute and dimension hooks record
		// must be in place before checkVariables runs. No step stops the sequence; each one logs
		// and raises flags and the next one still runs.
		logger.info("Checking file " + this.inputFile.getLocation());
		
		// ID 
		checkNetCdfFileId(this.inputFile);
		
		// global attributes
		checkGlobalAttributes();

		// dimensions
		checkDimensions();

		// variables
		checkVariables();

		// The model is returned even when errors were found; callers must read hasErrors() to
		// decide whether to go on to validateData or conversion.
		return this.model;
	}
	
	/**
	 * Check input file ID
	 * @param netcdfFile The netCdfFile which shall be validated
	 */
	protected abstract void checkNetCdfFileId(NetcdfFile netcdfFile);

	/**
	 * Check data in input file
	 */
	public CFDataModel validateData() throws CFPointException {
		// Must follow validate, since ValidatorData reads the variable lists that storeVars put
		// into the model. This method only raises the two flags, so errors from the structural
		// pass stay set even when the data pass is clean.
		CFDataModel dataModel = validationReader.validate(this.model);
		if(this.validationReader.hasErrors()) {
			hasErrors = true;
		}
		if(this.validationReader.hasWarnings()) {
			hasWarnings = true;
		}
		return dataModel;
	}

	
	
	
	/**
	 * Check Conventions global attribute
	 * @param conventions Conventions global attribute
	 */
	protected abstract void checkGlobalAttributeConvention(Attribute conventions);

	/**
	 * Check specific global attributes
	 */
	protected abstract void checkSpecificGlobalAttributes(NetcdfFile inputFile);

	/**
	 * Check specific dimensions
	 */
	protected abstract void checkSpecificDimensions(NetcdfFile inputFile, CFModel model);

	/**
	 * Check specific SDN vars
	 */
	protected abstract void checkSpecificSDNVars();

	/**
	 * Check specific coord vars
	 */
	protected abstract void checkSpecificCoordVars();

	/**
	 * Check specific geophysical vars
	 */
	protected abstract void checkSpecificGeophysicalVars(String zVarName);

	/**
	 * Check specific geophysical QC vars
	 */
	protected abstract void checkSpecificGeophysicalQCVars();

	
	/**
	 * Check presence of mandatory Global attributes in input file
	 */
	private void checkGlobalAttributes() {

		Attribute att = null;
		
		// EGO glider files skip the Conventions, title and date_update checks entirely; the
		// subclass hook at the end still runs for every format.
		if (this.model.getNetcdfFormat() != NETCDF_FORMAT.EGOGlider) {
			// Conventions
			att = inputFile.findGlobalAttribute(ParameterNames.CONVENTIONS);
			if(att == null) {
				logger.error("[global attributes] Mandatory global attribute 'Conventions' not found.");
				hasErrors = true;
			}
			else {
				// A missing or blank Conventions is an error; only a non-blank value reaches
				// checkGlobalAttributeConvention, so that hook can assume there is text to parse.
				String conventions = att.getStringValue();
				if(conventions == null || conventions.trim().isEmpty()) {
					logger.error("[global attributes] Mandatory global attribute 'Conventions' is empty.");
					hasErrors = true;
				} else {
					checkGlobalAttributeConvention(att);
				}
			}
			
			// title
			att = inputFile.findGlobalAttribute(ParameterNames.TITLE);
			// Unlike Conventions, a blank title only warns; a missing title is still an error.
			if(att == null) {
				logger.error("[global attributes] Mandatory global attribute 'title' not found.");
				hasErrors = true;
			}
			else if(att.getStringValue() == null || att.getStringValue().trim().isEmpty()) {
				logger.warn("[global attributes] Mandatory global attribute 'title' value is empty.");
				hasWarnings = true;
			}
			
			// date_update
			att = inputFile.findGlobalAttribute(ParameterNames.DATE_UPDATE);
			if(att == null) {
				logger.error("[global attributes] Mandatory global attribute 'date_update' not found.");
				hasErrors = true;
			}
			else if(att.getStringValue() == null || att.getStringValue().isEmpty()) {
				logger.warn("[global attributes] Mandatory global attribute 'date_update' value is empty.");
				hasWarnings = true;
			}
			else {
				// check that date_update is a correct date au format ISO8601 with TZD
				try {
					// The seconds-precision ISO 8601 pattern with time zone is tried first. If it
					// fails, a warning is logged and the minute-precision pattern is tried. A
					// value with minutes but no seconds therefore ends with one warning, and a
					// value matching neither pattern logs the same warning twice. A bad date never
					// raises hasErrors, only hasWarnings.
					DateTools.parseDateWithISOPattern(att.getStringValue(), DateTools.EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_SEC_TIMEZONE.getPattern());
				} catch (SismerToolsException e) {
					try { // check and continue
						logger.warn("[global attributes] Mandatory global attribute 'date_update' value is incorrect : " + att.getStringValue() + ". Please check that date pattern is UT to 1-second precision as an ISO8601 string (YYYY-MM-DDThh:mm:ssTZD), for example 2014-05-28T17:08:22+02:00");
						hasWarnings = true;
						DateTools.parseDateWithISOPattern(att.getStringValue(), DateTools.EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_TIMEZONE.getPattern());
					} catch (SismerToolsException e2) { // now stop
						logger.warn("[global attributes] Mandatory global attribute 'date_update' value is incorrect : " + att.getStringValue() + ". Please check that date pattern is UT to 1-second precision as an ISO8601 string (YYYY-MM-DDThh:mm:ssTZD), for example 2014-05-28T17:08:22+02:00");
						hasWarnings = true;
					}
				}
			}
		}
		
		// check specific global attributes
		checkSpecificGlobalAttributes(this.inputFile);

	}
	
	/**
	 * Verify value of global attribute featureType .
	 * @param featureType The attribute to check
	 * @return true if valid
	 */
	protected boolean checkFeatureType(String featureType) {
		
		// Exact matches are tried first, then a case-insensitive pass that logs a warning but
		// still sets the feature type. For example, 'Profile' sets profile and returns true with a
		// warning, while 'point' matches nothing, leaves the model unchanged and returns false.
		// timeSeries also accepts its enum label as an exact match. The case-fixed branches only
		// log and do not touch hasWarnings. No error is logged here, so the caller must report a
		// false result. featureType must not be null, because equals is called on it.
		if (featureType.equals(FEATURE_TYPE.profile.toString()))
			model.setFeature_type(FEATURE_TYPE.profile);
		else if (featureType.equals(FEATURE_TYPE.timeSeries.toString()))
			model.setFeature_type(FEATURE_TYPE.timeSeries);
		else if (featureType.equals(FEATURE_TYPE.timeSeries.getLabel()))
			model.setFeature_type(FEATURE_TYPE.timeSeries);
		else if(featureType.equals(FEATURE_TYPE.trajectory.toString()))
			model.setFeature_type(FEATURE_TYPE.trajectory);
		else if(featureType.equals(FEATURE_TYPE.timeSeriesProfile.toString()))
			model.setFeature_type(FEATURE_TYPE.timeSeriesProfile);
		else if(featureType.equals(FEATURE_TYPE.trajectoryProfile.toString()))
			model.setFeature_type(FEATURE_TYPE.trajectoryProfile);
		
		// case
		else if (featureType.equalsIgnoreCase(FEATURE_TYPE.profile.toString())) {
			logger.warn("[global attributes] Global attribute 'featureType' incorrect case : found '" + featureType + "' instead of '" + FEATURE_TYPE.profile.toString() + "'. Attribute case will be fixed during conversion.");
			model.setFeature_type(FEATURE_TYPE.profile);
		}
		else if (featureType.equalsIgnoreCase(FEATURE_TYPE.timeSeries.toString())) {
			logger.warn("[global attributes] Global attribute 'featureType' incorrect case : found '" + featureType + "' instead of '" + FEATURE_TYPE.timeSeries.toString() + "'. Attribute case will be fixed during conversion.");
			model.setFeature_type(FEATURE_TYPE.timeSeries);
		}
		else if(featureType.equalsIgnoreCase(FEATURE_TYPE.trajectory.toString())) {
			logger.warn("[global attributes] Global attribute 'featureType' incorrect case : found '" + featureType + "' instead of '" + FEATURE_TYPE.trajectory.toString() + "'. Attribute case will be fixed during conversion.");
			model.setFeature_type(FEATURE_TYPE.trajectory);
		}
		else if(featureType.equalsIgnoreCase(FEATURE_TYPE.timeSeriesProfile.toString())) {
			logger.warn("[global attributes] Global attribute 'featureType' incorrect case : found '" + featureType + "' instead of '" + FEATURE_TYPE.timeSeriesProfile.toString() + "'. Attribute case will be fixed during conversion.");
			model.setFeature_type(FEATURE_TYPE.timeSeriesProfile);
		}
		else if(featureType.equalsIgnoreCase(FEATURE_TYPE.trajectoryProfile.toString())) {
			logger.warn("[global attributes] Global attribute 'featureType' incorrect case : found '" + featureType + "' instead of '" + FEATURE_TYPE.trajectoryProfile.toString() + "'. Attribute case will be fixed during conversion.");
			model.setFeature_type(FEATURE_TYPE.trajectoryProfile);
		}

		else 
			return false; // not in the good enum values
		
		return true;
	}	
	
	
	/**
	 * Check presence of mandatory Dimensions in input file	
	 */
	private void checkDimensions() {
		
		// Every dimension rule lives in the subclass hook; this class checks only per-variable
		// dimension names later, through checkVariableDimensions.
		checkSpecificDimensions(this.inputFile, this.model);
	}

	
	/**
	 * Check presence of mandatory variables in input file	
	 */
	private void checkVariables() {
		
		// Store mandatory vars and check is mandatory var are present
		Variable zVar = this.detectZVar();
			// storeVars must run before any check that looks a variable up, because
			// checkVarPresence and its callers search the model's category lists and not the file.
			// A null zVar means no variable is classed as the z coordinate.
			storeVars(zVar);		
			
			checkSDNVars();
	
			// Without a z axis (already reported by detectZVar), the checks expect DEPTH.
			String zVarName = zVar == null ? ParameterNames.DEPTH : zVar.getName();
			this.checkCoordVars(zVarName);
	
			this.checkGeophysicalVars(zVarName);
	
			this.checkGeophysicalQCVars();
	}

	/**
	 * Check SDN variables in input file	
	 */
	private void checkSDNVars() {
		
		// check specific SDN variables in input file
		checkSpecificSDNVars();
	}

	
	/**
	 * Check specific values for attribute value in SDN_BOT_DEPTH
	 * @param var 
	 * @param attr
	 */
	protected void checkAttributeValueSDNBotDepthLongName(Variable var, Attribute attr) {
		// The expected long_name is chosen from the model's feature type. Trajectory files also
		// accept an older wording, with a warning. Every other feature type goes through
		// checkAttributeValueIsExpectedString, where any mismatch is an error. A null or empty
		// attribute returns without any report, so the caller's presence check is the only one
		// that can flag it.
		String oldOne = null;
		String expectedValue = null;
		
		// check attributes values
		if( attr  == null || attr.getStringValue().isEmpty() ) {
			return;
		}
		else {
    		// long_name value is collection-dependent
    		if(model.isProfile()) 
    			expectedValue = "Bathymetric depth at profile measurement site";
    		else if(model.isTimeSeries()) 
    			expectedValue = "Bathymetric depth at time series measurement site";
    		else if(model.isTrajectory()){
    			expectedValue = "Bathymetric depth along trajectory measurement site";
    			oldOne = "Bathymetric depth at trajectory measurement site";
    		}
    		else if (model.istimeSeriesProfile())
    			expectedValue = "Mean bathymetric depth at time series profile measurement site";
    		else if(model.isTrajectoryProfile()) 
    			expectedValue = "Bathymetric depth along trajectory profile measurement site";

    		// now check value (may be old value for trajectory)
    		if (oldOne == null)
    			this.checkAttributeValueIsExpectedString(var, attr, expectedValue);
    		else {
    			// Trajectory path: a trimmed exact match passes silently, a case or blank
    			// difference warns, the older wording compared case-insensitively warns, and
    			// anything else is an error. Neither warning raises hasWarnings.
    			String realValue = attr.getStringValue();
        		if(!realValue.trim().equals(expectedValue)) {
    				if(attr.getStringValue().trim().equalsIgnoreCase(expectedValue.trim())) {
    					logger.warn("[attributes] Variable " + var.getName() + ": Attribute " + attr.getName() + "  value is not the expected value (check case or blanks). Expected value: '" + expectedValue + "', read value:'" + realValue + "'. Attribute case will be fixed during conversion.");
    				}
    				else if (attr.getStringValue().trim().equalsIgnoreCase(oldOne.trim())) {
    					logger.warn("[attributes] Variable " + var.getName() + ": Attribute " + attr.getName() + "  value is not the expected value. Expected value: '" + expectedValue + "', read value:'" + realValue + "'. Attribute will be fixed during conversion.");
    				}
    				else {
    					logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attr.getName() + "  value is not the expected value: Expected value: '" + expectedValue + "', read value:'" + realValue + "'");
    					hasErrors = true;
    				}
    			}
    		}
		}
	}
	
	
	
	/**
	 * Check coordinates 
	 */
	private void checkCoordVars(String zVarName) {

		// Each coordinate variable is checked in its own try block, so a missing mandatory
		// variable, signalled by ValidationException from checkVarPresence, aborts only that
		// variable's checks and the later blocks still run. var and attr are reused, and each
		// block reassigns them before reading them.
		Attribute attr = null;
		Variable var = null;
		
		// crs
		try {
			// crs may be INT or SHORT and must be a scalar; its grid-mapping attributes are
			// compared exactly, the two numeric ones as doubles.
			var = checkVarPresenceAndTypes(ParameterNames.CRS, new DataType[] {DataType.INT, DataType.SHORT}, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
			if(!var.isScalar()) {
				logger.error("Variable " + ParameterNames.CRS + " shall be a scalar");
				hasErrors = true;
			}
			// attributes
			attr = checkAttributePresence(var, ParameterNames.CRS_GRID_MAPPING_NAME, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "latitude_longitude");
			attr = checkAttributePresence(var, ParameterNames.CRS_EPSG_CODE, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "EPSG:4326");
			attr = checkAttributePresence(var, ParameterNames.CRS_SEMI_MAJOR_AXIS, PRESENCE.MANDATORY);
			// checkAttributeValueIsExpectedDouble casts to Double and compares with no tolerance,
			// so the same number stored as a float attribute is reported as a wrong type and not
			// as a wrong value.
			checkAttributeValueIsExpectedDouble(var, attr, 6.378137E06);
			attr = checkAttributePresence(var, ParameterNames.CRS_INVERSE_FLATTENING, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedDouble(var, attr, 298.257223563);
	
			// value
			try {
				// A failed read is reported with the same message as a non-zero value, so the log
				// does not tell the two apart.
				if(var.readScalarInt() != 0) {
					logger.error("Variable " + ParameterNames.CRS + " scalar value was expected to be 0");
					hasErrors = true;			
				}
			} catch (IOException e) {
				logger.error("Variable " + ParameterNames.CRS + " scalar value was expected to be 0");
				hasErrors = true;			
			}
		}
		catch (ValidationException e) {
			logger.error("Check on variable aborted " + ParameterNames.CRS);
			hasErrors = true;			
		}

		// longitude
		try {
			// Longitude may be FLOAT or DOUBLE. profile, timeSeries and timeSeriesProfile have one
			// position per instance, with dimensions (INSTANCE); trajectory and trajectoryProfile
			// have one per time step, with (INSTANCE, MAXT).
			var = checkVarPresenceAndTypes(ParameterNames.LONGITUDE, new DataType[] {DataType.FLOAT, DataType.DOUBLE}, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
			// dimensions
			if (model.isProfile() || model.isTimeSeries() || model.istimeSeriesProfile())
                checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE});
            else if(model.isTrajectory() || model.isTrajectoryProfile())
            	checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT});
			// attributes
			attr = checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "Longitude");
			attr = checkAttributePresence(var, ParameterNames.STANDARD_NAME, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "longitude");
			attr = checkAttributePresence(var, ParameterNames.UNIT, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "degrees_east");


			attr = checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "POSITION_SEADATANET_QC");
			
			// for HFR radial files, axis attribute is not checked
			if ((model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) && (model.getHfradarFormat() == HFRADAR_FORMAT.HFRADAR_RADIAL)) {
				
			}
			else {
				// Radial HF radar files skip the axis check; every other file needs axis X.
				attr = checkAttributePresence(var, ParameterNames.AXIS, PRESENCE.MANDATORY);
				checkAttributeValueIsExpectedString(var, attr, "X");
			}
			
			attr = checkAttributePresence(var, ParameterNames.GRID_MAPPING, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "crs");

			
			// For HF radar the grid layout sets a further dimension rule, checked in addition to
			// any feature-type rule above: bearing/range grids expect (BEAR, RNGE) and a
			// two-element float valid_range of -180 to 180, while other layouts expect the
			// variable to sit on its own LONGITUDE dimension.
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
	            if (model.getHfradarDimensionsFormat() == HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE) {
	            	// lon(BEAR, RNGE)
	            	checkVariableDimensions(var, new String[] {ParameterNames.BEAR, ParameterNames.RNGE});

	            	// attribute valid_range
					attr = checkAttributePresence(var, ParameterNames.VALID_RANGE, PRESENCE.MANDATORY);
					checkVectorAttributeIsExpectedFloat(var, attr, new float[] {-180.0F, 180.0F});
	            }
	            else {
	            	// lon(LON)
	            	checkVariableDimensions(var, new String[] {ParameterNames.LONGITUDE});
	            }
			}

			// BODC compliance
			this.checkAttributesSDNParameterAndUomIsExpectedValues(var, "SDN:P01::ALONZZ01", "Longitude east", "SDN:P06::DEGE", "Degrees east");
			this.checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22", ParameterNames.SDN_INSTRUMENT_URN, ParameterNames.SDN_INSTRUMENT_NAME, PRESENCE.OPTIONAL);
		}
		catch (ValidationException e) {
			logger.error("Check on variable aborted " + ParameterNames.LONGITUDE);
			hasErrors = true;
		}
		
		// latitude
		try {
			// Latitude follows the same rules as longitude, with Y as axis, degrees_north as units
			// and a -90 to 90 valid_range for HF radar bearing/range grids.
			var = checkVarPresenceAndTypes(ParameterNames.LATITUDE, new DataType[] {DataType.FLOAT, DataType.DOUBLE}, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
			// dimensions
			if (model.isProfile() || model.isTimeSeries() || model.istimeSeriesProfile())
                checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE});
            else if(model.isTrajectory() || model.isTrajectoryProfile())
            	checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT});
			// attributes
			attr = checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "Latitude");
			attr = checkAttributePresence(var, ParameterNames.STANDARD_NAME, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "latitude");
			attr = checkAttributePresence(var, ParameterNames.UNIT, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "degrees_north");
			attr = checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "POSITION_SEADATANET_QC");
			
			// for HFR radial files, axis attribute is not checked
			if ((model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) && (model.getHfradarFormat() == HFRADAR_FORMAT.HFRADAR_RADIAL)) {
				
			}
			else {
				attr = checkAttributePresence(var, ParameterNames.AXIS, PRESENCE.MANDATORY);
				checkAttributeValueIsExpectedString(var, attr, "Y");
			}
			
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
	            if (model.getHfradarDimensionsFormat() == HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE) {
	            	// lat(BEAR, RNGE)
	            	attr = checkAttributePresence(var, ParameterNames.VALID_RANGE, PRESENCE.MANDATORY);
	            	checkVariableDimensions(var, new String[] {ParameterNames.BEAR, ParameterNames.RNGE});
	            	// attribute valid_range
					checkVectorAttributeIsExpectedFloat(var, attr, new float[] {-90.0F, 90.0F});
	            }
	            else {
	            	// lat(LAT)
	            	checkVariableDimensions(var, new String[] {ParameterNames.LATITUDE});
	            }
			}

			// grid_mapping
			attr = checkAttributePresence(var, ParameterNames.GRID_MAPPING, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "crs");
			
			// BODC compliance
			this.checkAttributesSDNParameterAndUomIsExpectedValues(var, "SDN:P01::ALATZZ01", "Latitude north", "SDN:P06::DEGN", "Degrees north");
			this.checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22", ParameterNames.SDN_INSTRUMENT_URN, ParameterNames.SDN_INSTRUMENT_NAME, PRESENCE.OPTIONAL);
		}
		catch (ValidationException e) {
			logger.error("Check on variable aborted " + ParameterNames.LATITUDE);
			hasErrors = true;
		}
		
		// Longitude and Latitude quality control indications
		try {
			// The shared position QC variable must be BYTE and use the same dimensions as the
			// positions. For HF radar it must also have four dimensions: TIME, DEPTH, then BEAR
			// and RNGE, or LATITUDE and LONGITUDE.
			var = checkVarPresenceAndType(ParameterNames.POSITION_SEADATANET_QC, DataType.BYTE, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
			// dimensions
			if (model.isProfile() || model.isTimeSeries() || model.istimeSeriesProfile())
                checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE});
            else if(model.isTrajectory() || model.isTrajectoryProfile())
            	checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT});
			// HF radar dimensions
            if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
	            if (model.getHfradarDimensionsFormat() == HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE) {
	            	checkVariableDimensions(var, new String[] {ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.BEAR, ParameterNames.RNGE});
	            }
	            else {
	            	checkVariableDimensions(var, new String[] {ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.LATITUDE, ParameterNames.LONGITUDE});
	            }
            }

			// Applies the common SeaDataNet flag attributes. For HF radar, long_name is taken from
			// a per-variable table and not from a fixed text.
			checkQCVarAttributes(var);
		}
		catch (ValidationException e) {
			logger.error("Check on variable aborted " + ParameterNames.POSITION_SEADATANET_QC);
			hasErrors = true;
		}
		
		// Time
		try {
			// TIME must be DOUBLE. Profiles have one time per instance; every other feature type
			// expects (INSTANCE, MAXT). HF radar files are also checked against a single TIME
			// dimension.
			var = checkVarPresenceAndType(ParameterNames.TIME, DataType.DOUBLE, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
			// dimensions
			if (model.isProfile()) {
                checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE});
            }
            else if(model.isTrajectory() || model.isTimeSeries() || model.istimeSeriesProfile() || model.isTrajectoryProfile()) {
                checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT});
            }
            if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
                checkVariableDimensions(var, new String[] {ParameterNames.TIME});
            }
            
			// attributes
			attr = checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "Chronological Julian Date");
			attr = checkAttributePresence(var, ParameterNames.STANDARD_NAME, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "time");
			attr = checkAttributePresence(var, ParameterNames.UNIT, PRESENCE.MANDATORY);
			// HF radar time has its own epoch and P01 code, while other formats use chronological
			// Julian days; the units string and the SDN parameter code are checked as a matching
			// pair for each choice.
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
				checkAttributeValueIsExpectedString(var, attr, "days since 1950-01-01T00:00:00Z");
				this.checkAttributesSDNParameterAndUomIsExpectedValues(var, "SDN:P01::ELTJLD01", "Elapsed time (since 1950-01-01T00:00:00Z)", "SDN:P06::UTAA", "Days");
			}
			else {
				checkAttributeValueIsExpectedString(var, attr, "days since -4713-01-01T00:00:00Z");
				this.checkAttributesSDNParameterAndUomIsExpectedValues(var, "SDN:P01::CJDY1101", "Julian Date (chronological)", "SDN:P06::UTAA", "Days");
			}
			attr = checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE, PRESENCE.MANDATORY);
			// ancillary_variables must name the time QC variable, which is built with the same
			// suffix that storeVars uses to class that variable as a coordinate.
			checkAttributeValueIsExpectedString(var, attr, ParameterNames.TIME + ParameterNames.SUFFIXE_QC);
			attr = checkAttributePresence(var, ParameterNames.AXIS, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "T");
			attr = checkAttributePresence(var, ParameterNames.CALENDAR, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "julian");

			// BODC compliance
			this.checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22", ParameterNames.SDN_INSTRUMENT_URN, ParameterNames.SDN_INSTRUMENT_NAME, PRESENCE.OPTIONAL);
		}
		catch (ValidationException e) {
			logger.error("Check on variable aborted " + ParameterNames.TIME);
			hasErrors = true;
		}
		
		// Time quality control indications
		try {
			// The time QC variable must be BYTE and have the same dimensions as TIME.
			var = checkVarPresenceAndType(ParameterNames.TIME + ParameterNames.SUFFIXE_QC, DataType.BYTE, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
			// dimensions
			if (model.isProfile()) {
                checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE});
            }
            else if(model.isTrajectory() || model.isTimeSeries() || model.istimeSeriesProfile() || model.isTrajectoryProfile()) {
                checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT});
            }          
            if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
                checkVariableDimensions(var, new String[] {ParameterNames.TIME});
            }
			// qc attributes
			checkQCVarAttributes(var);
		}
		catch (ValidationException e) {
			logger.error("Check on variable aborted " + ParameterNames.TIME + ParameterNames.SUFFIXE_QC);
			hasErrors = true;
		}

		
		// Z variable
		try {
			// PRES is rejected as z for timeSeries, timeSeriesProfile and trajectoryProfile, but
			// the block goes on, so every other problem with that z variable is still reported.
			if ((this.model.isTimeSeries() || this.model.istimeSeriesProfile() || this.model.isTrajectoryProfile()) && zVarName.equals(ParameterNames.PRESS)) {
				// PRES is not allowed as z coordinate in CF-timeseries as well as CF-timeseriesProfile and CF-trajectoryProfile
				logger.error("PRES was found as z-coordinate, but is not allowed as z-coordinate for time series. Use DEPTH or HEIGHT.");
				hasErrors = true;
			}
			
			// No type check is made for z; only its presence in the coordinate list is required.
			var = checkVarPresence(zVarName, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {			
				checkVariableDimensions(var, new String[] {ParameterNames.DEPTH});
			}
			else {
				if (model.isProfile()) {
					checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXZ});
				}
				else if (model.isTimeSeries()) {
					checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE});
				}
				else if (model.isTrajectory()) {
					checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT});
				}
				else if (model.istimeSeriesProfile() || model.isTrajectoryProfile()) {
					checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT, ParameterNames.MAXZ});
				}
			}
			attr = checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
			// Outside HF radar, long_name, standard_name and units only need to be non-blank. HF
			// radar also requires fixed values: long_name and standard_name are compared ignoring
			// case (the false argument), so 'DEPTH' passes, while units and positive stay
			// case-sensitive.
			checkAttributeStringNotEmpty(var, attr, PRESENCE.MANDATORY);
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
				this.checkAttributeValueIsExpectedString(var, attr, "Depth", false, Level.ERROR);
			}
			attr = checkAttributePresence(var, ParameterNames.STANDARD_NAME, PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, PRESENCE.MANDATORY);
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
				this.checkAttributeValueIsExpectedString(var, attr, "depth", false, Level.ERROR);
			}
			attr = checkAttributePresence(var, ParameterNames.UNIT, PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, PRESENCE.MANDATORY);
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
				this.checkAttributeValueIsExpectedString(var, attr, "m", Level.ERROR);
			}
			attr = checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE, PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, zVarName + ParameterNames.SUFFIXE_QC);	
			// Outside HF radar, positive must be 'up' or 'down'; HF radar allows only 'down'.
			attr = checkAttributePresence(var, ParameterNames.POSITIVE, PRESENCE.MANDATORY);
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
				this.checkAttributeValueIsExpectedString(var, attr, "down", Level.ERROR);
			}
			else
				this.checkAttributeValueIsExpectedString(var, attr, new String[] {"up", "down"});
			
			// BODC compliance
			if (model.getNetcdfFormat() != NETCDF_FORMAT.HFRadar) {
				this.checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P01", ParameterNames.SDN_PARAMETER_URN, ParameterNames.SDN_PARAMETER_NAME, PRESENCE.MANDATORY);
				this.checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P06", ParameterNames.SDN_UOM_URN, ParameterNames.SDN_UOM_NAME, PRESENCE.MANDATORY);        
				this.checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22", ParameterNames.SDN_INSTRUMENT_URN, ParameterNames.SDN_INSTRUMENT_NAME, PRESENCE.OPTIONAL);
				this.checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L33", ParameterNames.SDN_FALLRATE_URN, ParameterNames.SDN_FALLRATE_NAME, PRESENCE.OPTIONAL);
			}
		}
		catch (ValidationException e) {
			logger.error("Check on variable aborted " + zVarName);
			hasErrors = true;
		}
		
		// Z quality control indications
		try {
			// The z QC variable must be BYTE. Its expected dimensions follow the same feature-type
			// split as z itself, and HF radar files expect TIME.
			var = checkVarPresenceAndType(zVarName + ParameterNames.SUFFIXE_QC, DataType.BYTE, CFModel.VAR_CATEGORY.COORD, PRESENCE.MANDATORY);
			// dimensions
			if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {			
				checkVariableDimensions(var, new String[] {ParameterNames.TIME});
			}
			else {
				if (model.isProfile()) {
					checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXZ});
				}
				else if (model.isTimeSeries()) {
					checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE});
				}
				else if (model.istimeSeriesProfile() || model.isTrajectoryProfile()) {
					checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT, ParameterNames.MAXZ});
				}
				else if (model.isTrajectory()) {
					checkVariableDimensions(var, new String[] {ParameterNames.INSTANCE, ParameterNames.MAXT});
				}
			}
			// qc atributes
			checkQCVarAttributes(var); 
		}
		catch (ValidationException e) {
			// This handler only logs; checkVarPresence has already raised hasErrors before it
			// threw.
			logger.error("Check on variable aborted " + zVarName + ParameterNames.SUFFIXE_QC);
		}
	}

	
	/**
	 * Check attributes in a variable of category sdn_parameter, sdn_uom, sdn_institution_edmo_code, sdn_institution_edmo_code
	 * @param var Variable where the attributes should be
	 * @param bodcList BODC list where to find key. Ex: P01, P06, L22
	 * @param urn_attributeName Name of attribute with BODC Identifier. Ex: megapoleta_longitude:sdn_parameter_urn
	 * @param name_attributeName Name of attribute with BODC Label. Ex: megapoleta_longitude:sdn_parameter_name
	 * @param presence flag (mandatory/optional)
	 */
	protected void checkAttributesSDNParameterAndUomIsBODCCompliant(Variable var, String bodcList, String urn_attributeName, String name_attributeName, PRESENCE presence) {
		
		// The urn and name attributes are handled as a pair. Their values are taken even when
		// blank, so a blank code still goes on to the pattern check below and fails it there,
		// after the blank error.
		String code = null;
		String label = null;
		Attribute attr_urn = null;
		Attribute attr_name = null;
		
		// check SDN_PARAMETER_URN or SDN_UOM_URN
		attr_urn = checkAttributePresence(var, urn_attributeName, presence);
		if(attr_urn != null) {
			this.checkAttributeStringNotEmpty(var, attr_urn, presence);
			code = attr_urn.getStringValue();
		}
		else {
			if(presence == PRESENCE.MANDATORY) {
				// Mandatory attribute shall be here
				logger.error("[attributes] Variable " + var.getName() + ": Mandatory attribute " + urn_attributeName + " has not been found. Check of parameters " + urn_attributeName + " aborted");
				hasErrors = true;
			}
		}
			
		// check SDN_PARAMETER_NAME or SDN_UOM_NAME
		attr_name = checkAttributePresence(var, name_attributeName, presence);
		if(attr_name != null) {
			this.checkAttributeStringNotEmpty(var, attr_name, presence);
			label = attr_name.getStringValue();
		}
		else {
			if(presence == PRESENCE.MANDATORY) {
				// Mandatory attribute shall be here
				logger.error("[attributes] Variable " + var.getName() + ": Mandatory attribute " + name_attributeName + " has not been found. Check of parameters " + name_attributeName + " aborted");
				hasErrors = true;
			}
		}

		// A name without its urn is an error at every presence level. The OPTIONAL branch below
		// covers the reverse case.
		if(attr_name != null && attr_urn == null) {
			logger.error("[attributes] Variable " + var.getName() + ": attribute " + name_attributeName + " is present, but " + urn_attributeName + " has not been found. Please use both. Check of parameters " + urn_attributeName + " aborted");
			hasErrors = true;					
		}
		
		// additional check to perform if attribute is optional
		if(presence == PRESENCE.OPTIONAL) {
	
			if ((attr_urn == null) && (attr_name == null)) {
				// OK 
	
			} else if ((attr_urn != null) && (attr_name == null)) {
				logger.error("[attributes] Variable " + var.getName() + ": attribute " + urn_attributeName + " is present, but " + name_attributeName + " has not been found. Please use both.");
				hasErrors = true;
	
			} else if ((attr_urn == null) && (attr_name != null)) {
				logger.error("[attributes] Variable " + var.getName() + ": attribute " + name_attributeName + " is present, but " + urn_attributeName + " has not been found. Please use both. Check of parameters " + name_attributeName + " aborted");
				hasErrors = true;				
				
			}
		}
	
		// check that key is the good pattern
		if(code != null) {
			// The code must begin with SDN:, the list id and a double colon: SDN:P01::ALONZZ01
			// matches for P01 but not for P06. matches() needs the whole string to fit, and the
			// prefix is case-sensitive.
			String patternString = "SDN:" + bodcList + "::.*";
			Pattern pattern = Pattern.compile(patternString);
			Matcher matcher = pattern.matcher(code);
			if(!matcher.matches()) {
				logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attr_urn.getName() + ": is not the expected pattern: Expected pattern: '" + patternString + "', read value:'" + code + "'");
				hasErrors = true;
			}
			else
			{
				// check BODC list
				String replacement = null;
				try {
					// A deprecated code is recorded in the model with its replacement, for use
					// during conversion, and its label is not compared. Only a current code has
					// its label checked against the vocabulary label: an exact mismatch always
					// warns, and the trimmed case-insensitive comparison only picks the message.
					replacement = this.checkBODCTerm(code, bodcList, var.getName());
					if(replacement != null) {
						logger.warn("[attributes] Variable " + var.getName() + ": Attribute " + attr_urn.getName() + ": term is deprecated: '" + code + "' is replaced by: '" + replacement + "'. The BODC term will be replaced during conversion");
						hasDeprecated = true;
						model.addDeprecated(bodcList, SDNTools.getCodeWithoutSdnPrefix(code), replacement);
					}
					else if(label != null) {
						String bodcLabel = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(SDNTools.getCodeWithoutSdnPrefix(code), bodcList);
						if(!label.equals(bodcLabel)) {
							if(!label.trim().equalsIgnoreCase(bodcLabel.trim())) {
								logger.warn("[attributes] Variable " + var.getName() + ": Attribute " + attr_name.getName() + " : BODC label does not fit with BODC Identifier: '" + code + "' Expected label: '" + bodcLabel + "', read label: '" + label + "'");
							}
							else {
								logger.warn("[attributes] Variable " + var.getName() + ": Attribute " + attr_name.getName() + " : BODC label does not fit with BODC Identifier: '" + code + "' Expected label: '" + bodcLabel + "', read label: '" + label + "'. Check case or blanks");						
							}
							hasWarnings = true;
						}
					}
				} catch (VocabularyException e) {
					logger.warn("[attributes] Variable " + var.getName() + ": Attribute " + attr_urn.getName() + ": Unable to check BODC term: " + code);
					hasWarnings = true;
				} catch (SismerToolsException e) {
					logger.error(e.getMessage());
					// check is case if ok
					if(!code.toUpperCase().trim().equals(code)) {
						logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attr_urn.getName() + ": term does not exist in BODC list " + bodcList + ". Check case or blanks.");
					}
					else {
						logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attr_urn.getName() + ": term does not exist in BODC list " + bodcList);
					}
					hasErrors = true;
				}
			}
		}
	}
	

	
	/**
	 * Check presence of a global attribute in input file
	 * @param attributeName Global attribute name to check
	 * @return The attribute, or null if not found
	 */
	protected Attribute checkGlobalAttributePresent(String attributeName) {
		// Every global attribute checked through here counts as mandatory: absence always logs an
		// error and raises hasErrors, and the caller gets null.
		Attribute att = inputFile.findGlobalAttribute(attributeName);
		if(att == null) {
			logger.error("[global attributes] Mandatory global attribute '" + attributeName + "' not found.");
			hasErrors = true;
			return null;
		}
		return att;
	}

	/**
	 * Check presence of global attribute in input file and that it's not empty (being empty is an error)
	 * @param attributeName Global attribute name to check
	 * @return True if the attribute is found and not empty
	 */
	protected Boolean checkGlobalAttributePresentNotEmpty(String attributeName) {
		// Same check with a blank value counted as an error.
		return checkGlobalAttributePresentNotEmpty(attributeName, Boolean.valueOf(true));
	}

	/**
	 * Check presence of global attribute in input file and that it's not empty
	 * If the attribute is not found or found but empty, the attribute is reported either as an error or a warning according to param isEmptyAnError
	 * @param attributeName Global attribute name to check
	 * @param isEmtpyAnError If true, this is an error to have the attribute found but empty
	 * @return True if the attribute is found and not empty
	 */
	protected Boolean checkGlobalAttributePresentNotEmpty(String attributeName, Boolean isEmptyAnError) {

		// Absence is always an error, through checkGlobalAttributePresent; only the blank case
		// follows isEmptyAnError. When a blank value is only a warning the method still returns
		// true, so true means present, not necessarily non-blank.
		Attribute att = this.checkGlobalAttributePresent(attributeName);
		if (att == null) {
			return false;
		}
		if(att.getStringValue() == null || att.getStringValue().trim().isEmpty()) {
			String message = "[global attributes] Mandatory global attribute '" + attributeName + "' is empty.";
			if (isEmptyAnError) {
				logger.error(message);
				hasErrors = true;
				return false;
			} else {
				logger.warn(message);
				hasWarnings = true;
			}
		}
		
		return true;
	}

	
	/**
	 * Check attributes SDN_parameter_name, SDN_parameter_name, SDN_uom_urn and SDN_uom_code of a variable  
	 * @param var Variable on which attributes have to be checked
	 * @param sdn_parameter_urn Value expected for attribute SDN_PARAMETER_URN
	 * @param sdn_parameter_name Value expected for attribute SDN_PARAMETER_NAME
	 * @param sdn_uom_urn Value expected for attribute SDN_UOM_URN
	 * @param sdn_uom_name Value expected for attribute SDN_UOM_NAME
	 */
	protected void checkAttributesSDNParameterAndUomIsExpectedValues(Variable var, String sdn_parameter_urn, String sdn_parameter_name, String sdn_uom_urn, String sdn_uom_name) {

		Attribute attr;
		
		// All four SDN attributes are mandatory and compared case-sensitively at error level. A
		// missing one is reported once by the presence check; the value check then skips it
		// because it ignores a null attribute.
		attr = checkAttributePresence(var, ParameterNames.SDN_PARAMETER_URN, PRESENCE.MANDATORY);
		checkAttributeValueIsExpectedString(var, attr, sdn_parameter_urn);
		attr = checkAttributePresence(var, ParameterNames.SDN_PARAMETER_NAME, PRESENCE.MANDATORY);
		checkAttributeValueIsExpectedString(var, attr, sdn_parameter_name);
		attr = checkAttributePresence(var, ParameterNames.SDN_UOM_URN, PRESENCE.MANDATORY);
		checkAttributeValueIsExpectedString(var, attr, sdn_uom_urn);
		attr = checkAttributePresence(var, ParameterNames.SDN_UOM_NAME, PRESENCE.MANDATORY);
		checkAttributeValueIsExpectedString(var, attr, sdn_uom_name);
	}
	
	/**
	 * Check presence of an attribute in input file
	 * @param presence Check status
	 */
	protected Attribute checkAttributePresence(Variable var, String attributeName, PRESENCE presence) {
		// Returns the attribute or null. Callers pass the result straight into value checks, which
		// ignore null, so a missing mandatory attribute produces one error, not two.
		Attribute attr = null;
		attr = var.findAttribute(attributeName);

		if (attr == null) {
			if(presence == PRESENCE.MANDATORY) {
				logger.error("[attributes] Variable " + var.getName() + ": Mandatory attribute " + attributeName + " not found.");
				hasErrors = true;
			}
			else if(presence == PRESENCE.OPTIONAL_RECOMMENDED) {
				logger.warn("[attributes] Variable " + var.getName() + ": Optional attribute " + attributeName + " not found. This attribute is not mandatory, but strongly recommended.");
				hasWarnings = true;
			}
		}
		return attr;
	}

	/**
	 * Check that attribute is not only composed with space
	 * @param attribute
	 * @param presence MANDATORY or OPTIONAL (attribute is empty)
	 * @return true if notEmpty
	 */
	protected boolean checkAttributeStringNotEmpty(Variable var, Attribute attribute, PRESENCE presence) {
		// Only the first value is tested, after String.valueOf, so a numeric attribute counts as
		// non-empty. A null attribute returns false without logging, leaving absence to
		// checkAttributePresence. A blank value is an error for MANDATORY and a warning for every
		// other presence.
		boolean notEmpty = false;
		
		// check attribute is not only composed with space
		if (attribute != null) {
			if (String.valueOf(attribute.getValue(0)).trim().isEmpty()) {
				if(presence == PRESENCE.MANDATORY) {
					logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + " shall not be empty.");
					hasErrors = true;					
				}
				else {
					logger.warn("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + " is present but empty.");
					hasWarnings = true;
				}
			}
			else {
				notEmpty = true;
			}
		}
		return notEmpty;
	}

	/**
	 * Check that attribute is equal to expected Double value
	 * @param attribute
	 * @param id
	 */
	private void checkAttributeValueIsExpectedDouble(Variable var, Attribute attribute, double expectedValue) {

		if (attribute != null) {
			try {
				// The cast needs a Double: 298.257223563 stored as a double passes, while the same
				// value stored as a float throws on the cast and is reported as the wrong type.
				double realValue = (Double) attribute.getNumericValue();
				if(realValue != expectedValue) {
	        		logger.error("[attributes]   Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not the expected value: Expected value: '" + expectedValue + "', read value:'" + realValue + "'");
					hasErrors = true;
				}
			} catch(Exception e) {
	        	logger.error("[attributes]   Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not the expected type: Expected double ");
				hasErrors = true;
			}
		}
	}

	/**
	 * Check that attribute is equal to expected Float value
	 * @param attribute
	 * @param id
	 */
	protected void checkAttributeValueIsExpectedFloat(Variable var, Attribute attribute, float expectedValue) {

		if (attribute != null) {
			try {
				// Same as the double check but for float attributes; a double-typed attribute
				// fails the cast, and the != comparison is exact.
				float realValue = (Float) attribute.getNumericValue();
				if(realValue != expectedValue) {
	        		logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not the expected value: Expected value: '" + expectedValue + "f', read value:'" + realValue + "f'");
					hasErrors = true;
				}
			} catch(Exception e) {
	        	logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not the expected type: Expected float.");
				hasErrors = true;
			}
		}
	}

	/**
	 * Check that vector attribute is equal to expected float values in direct order
	 * @param attribute
	 * @param id
	 */
	protected void checkVectorAttributeIsExpectedFloat(Variable var, Attribute attribute, float [] expectedValues) {

		// The length must match first: a valid_range of {-180, 180} needs exactly two values. Each
		// element is then compared in order and every mismatch is logged, but a cast failure on
		// any element ends the loop with a single type error.
		if (attribute != null && attribute.getLength() == expectedValues.length) {
			try {
				for (int index = 0; index < expectedValues.length; index++) {
					float realValue = (Float) attribute.getNumericValue(index);
					if(realValue != expectedValues[index]) {
		        		logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not the expected value: Expected value: '" + expectedValues[index] + "f', read value:'" + realValue + "f'");
						hasErrors = true;
					}
				}
			} catch(Exception e) {
	        	logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not the expected type: Expected float.");
				hasErrors = true;
			}
		}
		else if (attribute != null) {
    		logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  is not the same size as expected values array.");
			hasErrors = true;			
		}
	}

	/**
	 * Check that attribute is equal to expected String value
	 * @param attribute
	 * @param id
	 */
	protected void checkAttributeValueIsExpectedString(Variable var, Attribute attribute, String expectedValue) {
		// Defaults to a case-sensitive check at error level.
		this.checkAttributeValueIsExpectedString(var, attribute, expectedValue, Level.ERROR);
	}
		
	/**
	 * Check that attribute is equal to expected String value
	 * @param attribute
	 * @param id
	 * @param errorLevel Log level in case of error
	 */
	protected void checkAttributeValueIsExpectedString(Variable var, Attribute attribute, String expectedValue, Level level) {
		// Case-sensitive check at the given level.
		checkAttributeValueIsExpectedString(var, attribute, expectedValue, true, level);
	}
	
	/**
	 * Check that attribute is equal to expected String value
	 * @param attribute
	 * @param id
	 * @param isCaseSensitive true if exact case must be respected
	 * @param level Log level in case of error
	 */
	protected void checkAttributeValueIsExpectedString(Variable var, Attribute attribute, String expectedValue, boolean isCaseSensitive, Level level) {
		if (attribute != null) {
			// Only the first value is compared. An empty value is always an error, whatever the
			// level. A mismatch is logged at the given level and raises hasErrors only when that
			// level is ERROR; at WARN it logs but raises no flag at all.
			String realValue = String.valueOf(attribute.getValue(0));

			if (realValue.isEmpty()) {
				logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + " shall not be empty. Expected value: '" + expectedValue + "'");
				hasErrors = true;
			}
			else {
				// case
				boolean isRealValueAMatch;
				String checkBlanksMessage;
				if(isCaseSensitive) {
					isRealValueAMatch = realValue.equals(expectedValue);
					checkBlanksMessage = "check case or blanks";
				} else {
					isRealValueAMatch = realValue.equalsIgnoreCase(expectedValue);
					checkBlanksMessage = "check blanks";
				}
				if (!isRealValueAMatch) {
					boolean reportHasErrors = level.equals(Level.ERROR);
					// blanks
					if(realValue.trim().equalsIgnoreCase(expectedValue.trim())) {
						logger.log(level, "[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not correct (" + checkBlanksMessage + "). Expected value: '" + expectedValue + "', read value:'" + realValue + "'");
						hasErrors = hasErrors || reportHasErrors;
					}
					else {
		        		logger.log(level, "[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not the expected value: Expected value: '" + expectedValue + "', read value:'" + realValue + "'");
						hasErrors = hasErrors || reportHasErrors;
		        	}
				}
			}
		}
	}
	
	/**
	 * Check that attribute is equal to expected byte value
	 * @param attribute
	 * @param id
	 */
	private void checkAttributeValueIsExpectedByte(Variable var, Attribute attribute, byte expectedValue) {

		if (attribute != null) {
			try {
				// Element 0 of the value array is read as a byte; an attribute that cannot be read
				// that way is reported as the wrong type.
				Array realValueArray = attribute.getValues();
				byte realValue = realValueArray.getByte(0);
				if (realValue != expectedValue) {
		        	logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + " value is not the expected value: Expected value: '" + expectedValue + "b', read value:'" + realValue + "b'");
					hasErrors = true;
				}
			}
			catch(Exception e) {
				logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not the expected type: Expected byte.");
				hasErrors = true;
			}
		}
	}
	

	/**
	 * Check presence of term in BODC list
	 * @param code Code to check
	 * @param list BODC list to search
	 * @param varName Name of variable which shall be checked if key is OK
	 * @return The replacing code if term has been replaced, null if code is OK and not deprecated
	 * @throws VocabularyException 
	 * @throws SismerToolsException 
	 */
	private String checkBODCTerm(String code, String list, String varName) throws VocabularyException, SismerToolsException  {
		// Strips the SDN prefix and asks the shared vocabulary manager for a replacement code. A
		// non-null result is logged here with the shared message template and returned. Lookup
		// exceptions pass to the caller, which turns them into a warning or an error.
		String replacement = null;
		
		// remove prefix from code
		String currentKey = SDNTools.getCodeWithoutSdnPrefix(code);
		
		// check deprecade codes
		replacement = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getReplacedByCode(currentKey, list);
		if(replacement != null) {
			logger.warn(MessageFormat.format(MessagesCFPoint.bodcReplacement, list, currentKey, replacement, varName));
		}
		
		return replacement;
	}
	
	/**
	 * Check that attribute is equal to one of the expected String values
	 * @param attribute
	 * @param id
	 */
	private void checkAttributeValueIsExpectedString(Variable var, Attribute attribute, String[] expectedValues) {

		// An exact match passes silently and a case-insensitive match warns but still passes; the
		// loop tests every allowed value. 'UP' warns, while 'upward' is an error that lists the
		// allowed values. Values are not trimmed here, so ' up' is an error.
		if (attribute != null) {
			boolean found = false;
			
			String realValue = String.valueOf(attribute.getValue(0));
			if (realValue.isEmpty()) {
	        	logger.error("Attribute " + attribute.getName() + " empty in variable : " + var.getName());
				hasErrors = true;
			} else {
				for (String allowedVal:expectedValues) {
					if (realValue.equals(allowedVal))
						found = true;
					else if (realValue.equalsIgnoreCase(allowedVal)) {
						logger.warn("Attribute " + attribute.getName() + "  value in variable : " + var.getName() + " is not correct (check case or blanks)");
						hasWarnings = true;
						found = true;
					}
				}
			}
			
			if (!found) {
	        	logger.error("Attribute " + attribute.getName() + " is not correct in variable : " + var.getName() + ". Allowed values are [" + String.join(",", expectedValues) + "], value found is '" + realValue + "'");
				hasErrors = true;
			}
		}
	}
	

	/**
	 * Check geophysical variables in input file	
	 * @param  zVarName Name of mandatory Z (depth or pres or height).
	 */
	private void checkGeophysicalVars(String zVarName) {

		// check specific geophysical variables in input file
		checkSpecificGeophysicalVars(zVarName);
	}
	
	
	/**
	 * Check dimensions for a geophysical variable
	 * @param var Variable to check 
	 */
	protected void checkGeophysicalVariableDimensions(Variable var)
	{
		// The expected dimensions are chosen first by HF radar grid layout, then by feature type.
		// CHAR variables also carry a trailing string-length dimension, matched by the STRING rule
		// in checkVariableDimensions. If no branch applies, no dimension check is made.
		if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
            if (model.getHfradarDimensionsFormat() == HFRADAR_DIMENSIONS_FORMAT.HFRADAR_LATLON) {
            	if (var.getDataType() == DataType.CHAR)
            		checkVariableDimensions(var, new String[] { ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.LATITUDE, ParameterNames.LONGITUDE, "STRING" } );
            	else
            		checkVariableDimensions(var, new String[] { ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.LATITUDE, ParameterNames.LONGITUDE } );
            	
            }
            else {
            	if (var.getDataType() == DataType.CHAR)
            		checkVariableDimensions(var, new String[] { ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.BEAR, ParameterNames.RNGE, "STRING" } );
            	else
            		checkVariableDimensions(var, new String[] { ParameterNames.TIME, ParameterNames.DEPTH, ParameterNames.BEAR, ParameterNames.RNGE } );
            }
        }
        else if (model.isProfile()) {
        	if (var.getDataType() == DataType.CHAR)
        		checkVariableDimensions(var, new String[] { ParameterNames.INSTANCE, ParameterNames.MAXZ, "STRING" });
        	else
        		checkVariableDimensions(var, new String[] { ParameterNames.INSTANCE, ParameterNames.MAXZ });
        }
        else if (model.isTimeSeries() || model.isTrajectory()) {
        	if (var.getDataType() == DataType.CHAR)
        		checkVariableDimensions(var, new String[] { ParameterNames.INSTANCE, ParameterNames.MAXT, "STRING" });
        	else
        		checkVariableDimensions(var, new String[] { ParameterNames.INSTANCE, ParameterNames.MAXT });
        }
        else if (model.istimeSeriesProfile() || model.isTrajectoryProfile()) {
        	if (var.getDataType() == DataType.CHAR)
        		checkVariableDimensions(var, new String[] { ParameterNames.INSTANCE, ParameterNames.MAXT, ParameterNames.MAXZ, "STRING" });
        	else
        		checkVariableDimensions(var, new String[] { ParameterNames.INSTANCE, ParameterNames.MAXT, ParameterNames.MAXZ });        	
        }
	}
	
	/**
	 * Check dimensions of a variable with brute force
	 * @param var The variable
	 * @param dims list of dimension names in right order
	 */
	protected void checkVariableDimensions(Variable var, String[] dims) {
		
		// The count is checked first, then each name in order. The first mismatch ends the loop
		// and a single error lists the expected and found dimensions. Order counts: (MAXT,
		// INSTANCE) fails against an expected (INSTANCE, MAXT).
		boolean localHasError = false;

		// check number of dimensions
		if (var.getDimensions().size() != dims.length) {
       	 	logger.error("[variables] Variable " + var.getName() + " has invalid dimensions. Expected: [" + String.join(",", dims) + "] found: [" + var.getDimensionsString() + "]");
       	 	hasErrors = true;
       	 	return;
		}
		
		// check dimension names 
		for (int dimensionIndex = 0; dimensionIndex < dims.length; dimensionIndex++) {
			Dimension realDim = var.getDimension(dimensionIndex);
			if (realDim == null) {
				localHasError = true;
				break;
			}
			
			// A STRING slot accepts STRING followed by text that Integer.parseInt accepts:
			// STRING64 passes, while STRING and STRINGX fail.
			if (dims[dimensionIndex].equals("STRING")) { 
				// if STRING, dimension name shall be STRING followed by an integer
				if (realDim.getName().startsWith(dims[dimensionIndex]) == false) {
					localHasError = true;
					break;
				}
				try {
					Integer.parseInt(realDim.getName().replace("STRING", ""));
				} catch(Exception e) {
					localHasError = true;
					break;
				}
			}
			// if not STRING, must be equals
			else if (realDim.getName().equals(dims[dimensionIndex]) == false) {
				localHasError = true;
				break;
			}
		}
		
		if (localHasError) {
       	 	logger.error("[variables] Variable " + var.getName() + " has invalid dimensions. Expected: [" + String.join(",", dims) + "] found: [" + var.getDimensionsString() + "]");
			hasErrors = true;
		}
	}

	
	/**
	 * Store all variables found in the input file + coordinates
	 */
	private void storeVars(Variable zVar) {
		// The if-else chain puts each file variable into exactly one model list: known SDN names
		// first, then coordinate names including the detected z variable and its QC, then any
		// other name ending in the QC suffix as geophysical QC, and everything else as
		// geophysical. The time and position QC variables are matched as coordinates before the
		// generic suffix test can claim them.
		List<Variable> vars = inputFile.getVariables();

		for(Variable var : vars) {
			
			// SDN variables
			if(var.getName().equals(ParameterNames.SDN_CRUISE)) {
				this.model.addSDNVar(var);
			}
			else if(var.getName().equals(ParameterNames.SDN_STATION)) {
				this.model.addSDNVar(var);
			}
			else if(var.getName().equals(ParameterNames.SDN_STATION)) {
				this.model.addSDNVar(var);
			}
			else if(var.getName().equals(ParameterNames.SDN_LOCAL_CDI_ID)) {
				this.model.addSDNVar(var);
			}
			else if(var.getName().equals(ParameterNames.SDN_EDMO_CODE)) {
				this.model.addSDNVar(var);
			}
			else if(var.getName().equals(ParameterNames.SDN_BOT_DEPTH)) {
				this.model.addSDNVar(var);
			}
			else if(var.getName().equals(ParameterNames.SDN_REFERENCE)) {
				this.model.addSDNVar(var);
			}
			else if(var.getName().equals(ParameterNames.SDN_XLINK)) {
				this.model.addSDNVar(var);
			}
			
			// Coordinate variables
			else if(var.getName().equals(ParameterNames.CRS)) {
				this.model.addCoordVar(var);
			}
			else if(var.getName().equals(ParameterNames.LONGITUDE)) {
				this.model.addCoordVar(var);
			}
			else if(var.getName().equals(ParameterNames.LATITUDE)) {
				this.model.addCoordVar(var);
			}
			else if(var.getName().equals(ParameterNames.TIME)) {
				this.model.addCoordVar(var);
			}
			else if(zVar != null && var.getName().equals(zVar.getName())) {
				this.model.addCoordVar(var);
			}
			else if(var.getName().equals(ParameterNames.POSITION_SEADATANET_QC)) {
				this.model.addCoordVar(var);
			}
			else if(var.getName().equals(ParameterNames.TIME + ParameterNames.SUFFIXE_QC)) {
				this.model.addCoordVar(var);
			}
			else if(zVar != null && var.getName().equals(zVar.getName() + ParameterNames.SUFFIXE_QC)) {
				this.model.addCoordVar(var);
			}

			// Geophysical QC variables
			else if(var.getName().endsWith(ParameterNames.SUFFIXE_QC)) {
				this.model.addGeophysicalQCVar(var);	
			}
			// Geophysical variables
			else {
				this.model.addGeophysicalVar(var);	
			}
		}
	}

	/**
	 * Check QC variables
	 */
	private void checkGeophysicalQCVars() {
		
		// check specific QC variable in input file
		checkSpecificGeophysicalQCVars();
	}



	/**
	 * Check case if variable is an quality control one(for coordinate or geophysical) 
	 * @param var Variable to check
	 */
	protected void checkQCVarAttributes(Variable var) {
		
		Attribute attr;

		// long_name = "SeaDataNet quality flag"
		attr = checkAttributePresence(var, ParameterNames.LONG_NAME, PRESENCE.MANDATORY);
		// HF radar QC variables take their long_name from a per-variable table; every other format
		// expects one fixed text.
		if (this.model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar) {
			checkHfrQcLongName(var, attr);
		}
		else {
			checkAttributeValueIsExpectedString(var, attr, "SeaDataNet quality flag");
		}
		// conventions
		attr = checkAttributePresence(var, ParameterNames.CONVENTIONS, PRESENCE.MANDATORY);
		checkAttributeValueIsExpectedString(var, attr, "SeaDataNet measurand qualifier flags");
		// _FillValue = (byte) 57, i.e. character '9'
		attr = checkAttributePresence(var, ParameterNames.FILLVALUE, PRESENCE.MANDATORY);
		checkAttributeValueIsExpectedByte(var, attr, SdnQcVariable.MISSING_VALUE_FLAG);
		

		// sdn_conventions_urn = "SDN:L20::"
		attr = checkAttributePresence(var, ParameterNames.SDN_CONVENTIONS_URN, PRESENCE.MANDATORY);
		checkAttributeValueIsExpectedString(var, attr, "SDN:L20::");
		
		// _flag_value
		attr = checkAttributePresence(var, ParameterNames.FLAG_VALUE, PRESENCE.MANDATORY);
		// flag_values is only tested when it holds at most one value. That single value must be a
		// non-empty string; a non-string value, or an empty array, throws and is reported the same
		// way. Lists of several values pass without any content check.
		if(attr != null) {
			Array list = attr.getValues();
			// a single value shall not be an empty string
			if(attr.getValues().getSize() <= 1) {
				try {
					if (((String) list.getObject(0)).isEmpty()) {
						logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attr.getName() + " shall not be empty");
						this.hasErrors = true;
					}
				} catch (Exception e) {
					logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attr.getName() + " shall not be empty");
					this.hasErrors = true;
				}
			}
		}
		
		// _flag_meanings
		attr = checkAttributePresence(var, ParameterNames.FLAG_MEANINGS, PRESENCE.MANDATORY);
		// flag_meanings only has to be non-blank; its words are not compared with flag_values.
		checkAttributeStringNotEmpty(var, attr, PRESENCE.MANDATORY);
	}


	/**
	 * Check case if long_name attribute value for a QC variable in HF Radar file
	 * @param var Variable to check
	 * @param attribute The long_name attribute
	 */
	protected void checkHfrQcLongName(Variable var, Attribute attribute) {
		if (attribute != null) {
			Map<String, String> longNamesMap;
			// The table is chosen by the model's HF radar format, radial or total, and the
			// expected long_name is looked up by the QC variable's own name. The comparison is
			// exact, and a name missing from the table is always an error.
			if (model.getHfradarFormat() == HFRADAR_FORMAT.HFRADAR_RADIAL)
				longNamesMap = HFRadarQcLongNames.HfrRadialQcLongNames;
			else
				longNamesMap = HFRadarQcLongNames.HfrTotalQcLongNames;
			
			String realValue = String.valueOf(attribute.getValue(0));

			if (realValue.isEmpty()) {
				logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + " shall not be empty.");
				hasErrors = true;
			}
			else {
				String expectedValue = longNamesMap.get(var.getName());
				if (expectedValue != null) {
					if(!expectedValue.equals(realValue)) {
						logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not correct (check case or blanks). Expected value: '" + expectedValue + "', read value:'" + realValue + "'");
						hasErrors = true;
					}
				}
				else {
					logger.error("[attributes] Variable " + var.getName() + ": Attribute " + attribute.getName() + "  value is not correct (check case or blanks). Expected value: '" + expectedValue + "', read value:'" + realValue + "'");
					hasErrors = true;
				}
			}
		}
	}


	
	/**
	 * Check presence and type of property variable.
	 * @param varName Name of variable to look for.
	 * @param type Attended variable type.
	 * @return The found variable
	 * @throws ValidationException 
	 */
	protected Variable checkVarPresenceAndType(String varName, DataType type, CFModel.VAR_CATEGORY cat, PRESENCE presence) throws ValidationException {
		
		// The lookup is in the model's category list filled by storeVars, not in the file. For a
		// missing MANDATORY variable checkVarPresence throws before the null return is reached;
		// for other presence values callers must check for null. A wrong type is logged but the
		// variable is still returned so its attributes get checked.
		Variable var = this.model.getVariable(cat, varName);
		if (checkVarPresence(varName, cat, presence) != null) {
			if (var.getDataType() != type) {
				logger.error("[variables] Variable " + varName + " type is incorrect : found " + var.getDataType() + ", expected " + type);
				hasErrors = true;
			}
			return var;
		}
		return null;
	}
	

	/**
	 * Check presence and one type of property variables.
	 * @param varName Name of variable to look for.
	 * @param type Attended variable types.
	 * @return The found variable
	 * @throws ValidationException 
	 */
	protected Variable checkVarPresenceAndTypes(String varName, DataType[] types, CFModel.VAR_CATEGORY cat, PRESENCE presence) throws ValidationException {

		// Passes if the variable's type equals any listed type; otherwise one error names the
		// found type and all allowed ones, and the variable is still returned for further checks.
		Variable var = this.model.getVariable(cat, varName);
		if (checkVarPresence(varName, cat, presence) != null) {
			Boolean isNoneOfTheTypes = true;
			List<String> listOfTypes = new ArrayList<String>();
			for(DataType dataType : types) {
				if (var.getDataType() == dataType)
					isNoneOfTheTypes = false;
				listOfTypes.add(dataType.toString());
			}
			
			if (isNoneOfTheTypes) {	
				String listOfTypesAsString = String.join(", ", listOfTypes);
				logger.error("[variables] Variable " + varName + " type is incorrect : found " + var.getDataType() + ", expected one of (" + listOfTypesAsString + ").");
				hasErrors = true;
			}
			
			return var;
		}
		return null;
	}

	/**
	 * Check presence of variable.
	 * @param varName Name of variable to look for.
	 * @param presence MANDATORY or OPTIONAL
	 * @return The found variable
	 * @throws ValidationException 
	 */
	protected Variable checkVarPresence(String varName, CFModel.VAR_CATEGORY cat, PRESENCE presence) throws ValidationException {

		// This is where ValidationException is thrown, and it is what ends each coordinate block
		// in checkCoordVars early. hasErrors is raised before the throw, so handlers need not
		// raise it again.
		Variable var = this.model.getVariable(cat, varName);
		
		if(var == null)
			if(presence == PRESENCE.MANDATORY)
			{
				logger.error("[variables] Mandatory " + cat + " variable not found: " + varName);
				hasErrors = true;
				throw new ValidationException("[variables] missing mandatory " + cat + " variable");
			}
			else
				return null;
		else
			return var;
	}

	
	/**
	 * Detect if referenced variables are present and which type
	 */
	protected void detectReferencesType() {
		// Looks in the file, not in the model, and only ever sets the model flags to true. Neither
		// variable, or both, warns; SDN_REFERENCES alone warns; SDN_XLINK alone passes silently.
		Variable var;
		var = inputFile.findVariable(ParameterNames.SDN_REFERENCE);
		if(var != null)
			this.model.setHasSDNReferences(true);
		var = inputFile.findVariable(ParameterNames.SDN_XLINK);
		if(var != null)
			this.model.setHasSDNXLinks(true);
		
		if(!this.model.hasSDNReferences() && !this.model.hasSDNXLinks()) {
			logger.warn("No SDN references variable was found. SDN_XLINK variable, at least for LOCAL_CDI_ID, is recommended.");
			hasWarnings = true;
		}
		else if(this.model.hasSDNReferences() && this.model.hasSDNXLinks()){
			logger.warn("Both SDN_REFERENCES and SDN_XLINK variables has been found. Only one of them shall be used. SDN_REFERENCES is not recommended, use SDN_XLINK.");
			hasWarnings = true;
		}
		else if(this.model.hasSDNReferences() && !this.model.hasSDNXLinks()){
			logger.warn("SDN_REFERENCES is not recommended, use SDN_XLINK");
			hasWarnings = true;
		}

	}

	/**
	 * Detect if Z variable is DEPTH, PRES or HEIGHT.
	 */
	private Variable detectZVar()
	{
		// DEPTH is tried first, then PRES and HEIGHT unless the file is HF radar. A candidate
		// counts only if its axis attribute equals ParameterValues.Z_AXIS. Without an axis it
		// stays geophysical with a warning, and any other axis value is an error. The first
		// accepted candidate wins and a later one is an ambiguity error: DEPTH and PRES both on
		// the z axis keep DEPTH. With no candidate an error is logged and null is returned;
		// otherwise the model's z variable is set.
		Variable detectedZVar = null;
		Variable potentialZVar = inputFile.findVariable(ParameterNames.DEPTH);

		if (potentialZVar != null)
		{
			Attribute axis = potentialZVar.findAttribute(ParameterNames.AXIS);
			if(axis == null) {
				logger.warn("Variable " + ParameterNames.DEPTH + " was found, but axis attribute is missing. This variable will be considered as geophysical.");
				hasWarnings = true;
			}
			else if(axis.getStringValue().equals(ParameterValues.Z_AXIS)) {
				detectedZVar = potentialZVar;
			} else {
        		logger.error("Variable DEPTH was found, but axis attribute value is " + axis.getStringValue() + ". DEPTH is not an authorized name for this axis.");
				hasErrors = true;
			}
		}

		// HF radars do not accept PRES as possible vertical coordinate, only DEPTH
		if (model.getNetcdfFormat() != NETCDF_FORMAT.HFRadar) {
			potentialZVar = inputFile.findVariable(ParameterNames.PRESS);
			if (potentialZVar != null)
			{
				Attribute axis = potentialZVar.findAttribute(ParameterNames.AXIS);
				if (axis == null) {
					logger.warn("Variable " + ParameterNames.PRESS + " was found, but axis attribute is missing. This variable will be considered as geophysical.");
					hasWarnings = true;
				}
				else if(axis.getStringValue().equals(ParameterValues.Z_AXIS)) {
					if (detectedZVar != null) {
						logger.error("Z axis ambiguity: Both " + ParameterNames.PRESS + " and " + detectedZVar.getName() + " variables have an axis attribute with value 'z'");
						hasErrors = true;
					}
					else {
						detectedZVar = potentialZVar;
					}
				} 
				else {
		        	logger.error("Variable PRES was found, but axis attribute value is " + axis.getStringValue() + ". PRES is not an authorized name for this axis.");
					hasErrors = true;
				}	
			}
			potentialZVar = inputFile.findVariable(ParameterNames.HEIGHT);
			if (potentialZVar != null)
			{
				Attribute axis = potentialZVar.findAttribute(ParameterNames.AXIS);
				if (axis == null) {
						logger.warn("Variable " + ParameterNames.HEIGHT + " was found, but axis attribute is missing. This variable will be considered as geophysical.");
						hasWarnings = true;
				}
				else if(axis.getStringValue().equals(ParameterValues.Z_AXIS)) {
					if (detectedZVar != null) {
						logger.error("Z axis ambiguity: Both " + ParameterNames.HEIGHT + " and " + detectedZVar.getName() + " variables have an axis attribute with value 'z'");
						hasErrors = true;
					}
					else {
						detectedZVar = potentialZVar;
					}
				} else {
		        	logger.error("Variable HEIGHT was found, but axis attribute value is " + axis.getStringValue() + ". HEIGHT is not an authorized name for this axis.");
					hasErrors = true;
				}	
			}
		}
		
	    if(detectedZVar == null) {
	    	if (model.getNetcdfFormat() == NETCDF_FORMAT.HFRadar)
	    		logger.error("No variable found for Z axis. Expecting DEPTH variable with Z as axis attribute.");
	    	else
		    	logger.error("No variable found for Z axis. Expecting DEPTH, PRES or HEIGHT variable with Z as axis attribute.");
			hasErrors = true;
	    }
	    else {
	        this.model.setzVar(detectedZVar);
	    }
	    return detectedZVar;
	}

	
    /**
     * Accepts anything Double.parseDouble accepts, so ' 1e3 ', 'NaN' and 'Infinity' count as
     * numeric while null and the empty string do not.
     */
    public Boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

	/**
	 * Read after validate and again after validateData; no method here clears the flag once
	 * raised.
	 */
	public boolean hasErrors() {
		return this.hasErrors;
	}

	/**
	 * Lets a caller mark the file as invalid from outside; the flag then stays set.
	 */
	public void setHasErrors() {
		this.hasErrors = true;
	}

	public boolean hasWarnings() {
		return this.hasWarnings;
	}

	/**
	 * True when at least one deprecated vocabulary code was found; the replacement codes are kept
	 * in the model.
	 */
	public boolean hasDeprecated() {
		return this.hasDeprecated;
	}

	public CFModel getModel() {
		return this.model;
	}

	/**
	 * The same ValidatorData instance that validateData uses, so callers can read its own state
	 * after the data pass.
	 */
	public ValidatorData getValidationReader() {
		return validationReader;
	}

}
