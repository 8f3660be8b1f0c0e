/*
 * Checks a NetCDF file against the SeaDataNet CFPoint layout by overriding the format-specific
 * checks of Validator: global attributes, dimensions, SDN metadata variables, and geophysical
 * variables with their QC companions. No check throws to the caller. Each problem is logged
 * through log4j and sets the inherited flags hasErrors, hasWarnings or hasDeprecated. A
 * ValidationException from a helper ends only the block for the variable being checked. Dimensions
 * and the ship code found along the way are stored in the shared model. The dimension and SDN
 * variable checks branch on model.getFeature_type(), so the feature type must already be set on
 * the model before they run.
 */
package fr.lorlerex.seadatanet.cfpoint.input.validation;

import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class CFPointValidator extends Validator {

	private static final Logger logger = LogManager.getLogger(CFPointValidator.class);
		
    /**
     * The CFPoint format tag passed to the base class selects which format the shared Validator
     * logic works with.
     */
    public CFPointValidator(NetcdfFile inputFile) {
		super(inputFile, CFModel.NETCDF_FORMAT.CFPoint);
	}
    
	/**
	 * No file identifier check is done for CFPoint; the override is empty, so it neither logs nor
	 * sets a flag.
	 */
	@Override
	protected void checkNetCdfFileId(NetcdfFile inputFile) {		
	}

	/**
	 * Conventions is tested by substring (indexOf), so any value that contains the expected
	 * conventions text passes. A value that lacks it but contains "SeaDataNet_1.0 CF 1.6" only
	 * raises a warning, because conversion replaces it. Any other value is an error.
	 */
	@Override
	protected void checkGlobalAttributeConvention(Attribute att) {		
		
		// CFPoint mandatory global attribute 'Conventions' (shall contain the expected conventions)
		if (att.getStringValue().indexOf(ParameterValues.GLOBAL_ATTR_CONVENTIONS) == -1) {
			
			// SDN deprecated'Conventions' value
			if (att.getStringValue().indexOf("SeaDataNet_1.0 CF 1.6")!=-1) {
			logger.warn(
					"[global attributes] Mandatory global attribute 'Conventions' value is deprecated (will be replaced during conversion): " + 
					att.getStringValue() + " (expecting string containing : " +
					ParameterValues.GLOBAL_ATTR_CONVENTIONS + ")"); 
			hasWarnings=true;
			}
			else {
				logger.error(
							"[global attributes] Mandatory global attribute 'Conventions' value is not valid: " + 
							att.getStringValue() + " (expecting string containing : " +
							ParameterValues.GLOBAL_ATTR_CONVENTIONS + ")"); 
						hasErrors = true;	
			}
		} 
	}

	/**
	 * featureType has three failure cases, all errors: the attribute is missing, it is null or
	 * whitespace only (for example "   " trims to empty), or checkFeatureType rejects it. The
	 * error message lists the five accepted values.
	 */
	@Override
	protected void checkSpecificGlobalAttributes(NetcdfFile inputFile) {
		Attribute att = inputFile.findGlobalAttribute(ParameterNames.FEATURE_TYPE);
		
		// CFPoint mandatory global attribute
		if (att == null) {
			logger.error(
					"[global attributes] Mandatory global attribute 'featureType' not found."); 
				hasErrors = true;
		} 
		else {
			// empty string forbidden
			if (att.getStringValue()==null || att.getStringValue().trim().isEmpty()) {
				logger.error(
						"[global attributes] Mandatory global attribute 'featureType' is empty."); 
						hasErrors = true;
			}
			else {
				if (!checkFeatureType(att.getStringValue())) {
					logger.error(
							"[global attributes] Mandatory global attribute 'featureType' value is not valid: " + 
							att.getStringValue() + " (expecting : '" + 
									CFModel.FEATURE_TYPE.profile + "' or '" + 
									CFModel.FEATURE_TYPE.timeSeries + "' or '" +
									CFModel.FEATURE_TYPE.trajectory + "' or '" +
									CFModel.FEATURE_TYPE.timeSeriesProfile + "' or '" +
									CFModel.FEATURE_TYPE.trajectoryProfile + "')"); 
						hasErrors = true;
				}
			}			
		}
	}

	/**
	 * INSTANCE is checked first for every feature type, then MAXZ or MAXT depending on the feature
	 * type, and last a whitelist over every dimension in the file.
	 */
	@Override
	protected void checkSpecificDimensions(NetcdfFile inputFile, CFModel model) {
		Dimension dimInstance = inputFile.findDimension(ParameterNames.INSTANCE);
		
		// INSTANCE dimension is mandatory
		if (dimInstance == null) {
			logger.error(
					"[dimensions] Mandatory dimension 'INSTANCE' not found."); 
			hasErrors = true;
		} 
		else {
			// mandatory dimension INSTANCE shall have unlimited format
			if (!dimInstance.isUnlimited()) {
				logger.warn(
						"[dimensions] Mandatory dimension 'INSTANCE' shall be unlimited."); 
				hasWarnings = true;
			}
			else {
				// mandatory dimension INSTANCE shall have a length >=1
				if (dimInstance.getLength() < 1) {
					logger.warn(
					"[dimensions] Mandatory dimension 'INSTANCE' length shall be >=1");
					hasWarnings = true;
				}
				model.setDimInstance(dimInstance);
			}
		}
		
		// profile: specific dimension MAXZ
		if (model.getFeature_type() == CFModel.FEATURE_TYPE.profile) {
			Dimension dimMaxZ = inputFile.findDimension(ParameterNames.MAXZ);
			if (dimMaxZ == null) {
				// MAXZ is mandatory in profile
				logger.error(
						"[dimensions] Mandatory dimension 'MAXZ' not found whereas featureType is set to " + 
						model.getFeature_type()  + 
						" in global attributes"); 
				hasErrors = true;
			}
			else {
				model.setDimMaxZ(dimMaxZ);
			}
		}
		
		// time series: specific dimension MAXT
		else {			
			if (model.getFeature_type() == CFModel.FEATURE_TYPE.timeSeries || 
					model.getFeature_type() == CFModel.FEATURE_TYPE.trajectory) {
				
				Dimension dimMaxT = inputFile.findDimension(ParameterNames.MAXT);
				if (dimMaxT == null) {
					logger.error(
							"[dimensions] Mandatory dimension 'MAXT' not found whereas featureType is set to " + 
							model.getFeature_type()  + 
							" in global attributes"); 
					hasErrors = true;
				}
				else {
					model.setDimMaxT(dimMaxT);
				}
			}
		}
		
		// Checking unauthorized dimensions
		for (Dimension dim : inputFile.getDimensions()) {
			if ( !((dim.getName().equals(ParameterNames.REFMAX)) ||
				   (dim.getName().equals(ParameterNames.MAXT)) ||
				   (dim.getName().equals(ParameterNames.MAXZ)) ||
				   (dim.getName().equals(ParameterNames.INSTANCE)) ||
				   (dim.getName().startsWith("STRING")))) {
					logger.error(
							"[dimensions] Unauthorized dimension for SeaDataNet CFPoint file: " + dim.getName());			
					hasErrors = true;
			}
		}
	}
	
	/**
	 * Each SDN variable is checked in its own try block, so a ValidationException on one variable
	 * logs an abort and sets hasErrors, then the next variable is still checked.
	 */
	@Override
	protected void checkSpecificSDNVars() {
		/**
		 * SDN_CRUISE
		 */
		try {
			Variable var = checkVarPresenceAndType(ParameterNames.SDN_CRUISE, DataType.CHAR, 
					CFModel.VAR_CATEGORY.SDN, Validator.PRESENCE.MANDATORY);

			// variable's dimensions
			checkVariableDimensions(var, new String[]{ParameterNames.INSTANCE, "STRING"});
			
			// variable's attributes
			Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.MANDATORY);

			attr = checkAttributePresence(var, "comment", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "shipcode", Validator.PRESENCE.OPTIONAL);
			// shipCode stays empty unless shipcode is present and non-empty. The shipname label
			// check below runs only when shipCode is non-empty.
			String shipCode="";
			if (checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL)) {
				shipCode = attr.getStringValue();
				String replacement = null;
				// The SDN prefix is stripped before the C17 vocabulary lookup, because the
				// vocabulary manager is queried with the bare code.
				String currentKey=SDNTools.getCodeWithoutSdnPrefix(shipCode);

				// Check that shipcode is still valid
				try {
					replacement = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getReplacedByCode(currentKey, "C17");
					// A non-null replacement means the code is deprecated. The model then gets the
					// replacement code; otherwise it gets the value exactly as read, prefix
					// included.
					if (replacement !=null) {
						model.setShipCode(replacement);
						logger.warn(
								"[attributes] Variable SDN_CRUISE: Attribute shipcode value in variable  " + 
								var.getName() + " is deprecated: '" + shipCode+
								"' is replaced by: '" + replacement + "'. The BODC term will be replaced during conversion"); 
						hasDeprecated= true;
					}
					else {
						model.setShipCode(shipCode);
					}

				} catch (VocabularyException e) {
					logger.warn("[attributes] Variable SDN_CRUISE: Error while trying to check ship BODC code in shipcode attribute.");
					hasWarnings=true;
				} catch (SismerToolsException e) {
					hasWarnings=true;
					if (!(shipCode.toUpperCase().trim().equals(shipCode))) {
						logger.warn(
								"[attributes] Variable SDN_CRUISE: Attribute shipcode value in variable  " + 
								var.getName() + " does not exist in BODC list " + 
								"C17" + ". (Check case or blanks)."); 
					}
					else { 
						logger.warn(
								"[attributes] Variable SDN_CRUISE: Attribute shipcode value in variable  " + 
								var.getName() + " does not exist in BODC list " + 
								"C17");
					}
				} 
			}

			// The shipname attribute found here is also the one compared with the vocabulary label
			// below.
			attr = checkAttributePresence(var, "shipname", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);
			// BODC label shall correspond to BODC code
			String bodcLabel="";
			try { 
				// The label is looked up with the code as read, not the replacement, so a
				// deprecated code is compared with its own C17 label.
				if (!shipCode.isEmpty() && attr != null) { 
					bodcLabel = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(SDNTools.getCodeWithoutSdnPrefix(shipCode), "C17"); 
					String label = attr.getStringValue();
					if (!label.equals(bodcLabel)) {
						// An exact mismatch always warns. When the two strings are equal ignoring
						// case and surrounding blanks, the message adds a case-or-blanks hint.
						if (label.toUpperCase().trim().equals(bodcLabel.toUpperCase().trim())) {
							logger.warn(
									"[attributes] Variable SDN_CRUISE : BODC label does not fit with BODC Identifier: '" +
											shipCode + "' Expected label: '" + bodcLabel +
											"', read label: '" + label + "'. (Check case or blanks)."); 
						}
						else {
							logger.warn(
									"[attributes] Variable SDN_CRUISE : BODC label does not fit with BODC Identifier: '" +
											shipCode + "' Expected label: '" + bodcLabel +
											"', read label: '" + label + "'"); 

						}
						hasWarnings=true;
					} 	
				} 
			} catch (SismerToolsException e) { 
				logger.warn(
						"[attributes] Variable " + 
								var.getName() + ": Attribute " + 
								"shipname" + ": Error while trying to check BODC label"); 
			}

			// The remaining cruise attributes are optional. Each one is only checked to be
			// non-empty when present.
			attr = checkAttributePresence(var, "start_date", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "end_date", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "region", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "country", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "laboratories", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "chiefscientist", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "project", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "datacenter", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

			attr = checkAttributePresence(var, "availability", Validator.PRESENCE.OPTIONAL);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL);

		} catch (ValidationException e1) {
			logger.error("Check on variable aborted " + ParameterNames.SDN_CRUISE);
			hasErrors = true;
		}

		/**
		 * SDN_STATION
		 */
		try {
			// SDN_STATION needs only a non-empty long_name, with the same INSTANCE and STRING
			// dimensions as SDN_CRUISE.
			Variable var = checkVarPresenceAndType(ParameterNames.SDN_STATION, DataType.CHAR, 
					CFModel.VAR_CATEGORY.SDN, Validator.PRESENCE.MANDATORY);

			// variable's dimensions
			checkVariableDimensions(var, new String[]{ParameterNames.INSTANCE, "STRING"});
			
			// variable's attributes
			Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.MANDATORY);
			
		} catch (ValidationException e1) {
			logger.error("Check on variable aborted " + ParameterNames.SDN_STATION);
			hasErrors = true;
		}
				
    	/**
    	 * SDN_LOCAL_CDI_ID 
    	 */
    	try {
        	Variable var = checkVarPresenceAndType(ParameterNames.SDN_LOCAL_CDI_ID, DataType.CHAR, 
        			CFModel.VAR_CATEGORY.SDN, Validator.PRESENCE.MANDATORY);

        	// variable's dimensions
        	checkVariableDimensions(var, new String[]{ParameterNames.INSTANCE, "STRING"});
        	
    		// variable's attributes
        	Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
        	// long_name must equal the fixed CDI identifier label;
        	// checkAttributeValueIsExpectedString applies the comparison rules.
        	checkAttributeValueIsExpectedString(var, attr, "SeaDataNet CDI identifier");

        	attr = checkAttributePresence(var, ParameterNames.SDN_CF_ROLE, Validator.PRESENCE.MANDATORY);
        	// SDN specific attribute cf_role value   			
        	if ((attr != null) && (!attr.getStringValue().isEmpty())) {
        		String realValue=attr.getStringValue(); 
        		// The expected cf_role is the feature type's text in lower case plus "_id"; a
        		// feature type printed as timeSeries expects "timeseries_id". An empty cf_role
        		// skips this comparison entirely.
        		String expectedValue=model.getFeature_type().toString().toLowerCase() + "_id";
        		if (!realValue.equals(expectedValue)) {
        			// A value that differs only in case or surrounding blanks logs a warning
        			// without setting a flag, because conversion fixes it. Any other value is an
        			// error.
        			if (realValue.trim().equalsIgnoreCase(expectedValue.trim()))  {
        				logger.warn(
        						"[attributes] Variable " + 
        								var.getName() + ": Attribute " + 
        								attr.getName() + "  value is not the expected value (check case or blanks). " +
        								"Expected value: '" + expectedValue + "', read value:'" +
        								realValue + "'. Attribute case will be fixed during conversion."); 
        			}
        			else {
        				logger.error(
        						"[attributes] Variable SDN_LOCAL_CDI_ID: Attribute cf_role  value is not the expected value: Expected value: '" + 
        						expectedValue + "', read value:'" +
        						realValue + "'"); 
        				hasErrors = true;
        			}
        		}
        	}

		} catch (ValidationException e1) {
			logger.error("Check on variable aborted " + ParameterNames.SDN_LOCAL_CDI_ID);
			hasErrors = true;
		}

		/**
		 * SDN_EDMO_CODE
		 */
		try {
			// SDN_EDMO_CODE is an INT per instance, so it has no STRING dimension.
			Variable var = checkVarPresenceAndType(ParameterNames.SDN_EDMO_CODE, DataType.INT, 
					CFModel.VAR_CATEGORY.SDN, Validator.PRESENCE.MANDATORY);

			// variable's dimensions
			checkVariableDimensions(var, new String[]{ParameterNames.INSTANCE});
			
			// variable's attributes
			Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.MANDATORY);

			
			// SDN specific attribute long_name value
			if ((attr != null) && (!attr.getStringValue().isEmpty())) {

				// There are four outcomes. The trimmed value equal to the expected text passes, so
				// surrounding blanks alone are accepted. A case-only difference warns. The older
				// "supplier" wording, ignoring case, warns because conversion rewrites it.
				// Anything else is an error.
				String oldOne = "European Directory of Marine Organisations code for the CDI supplier";
				String expectedValue = "European Directory of Marine Organisations code for the CDI partner";
				String realValue = attr.getStringValue();

				if (!realValue.trim().equals(expectedValue)) {
					if (attr.getStringValue().trim().equalsIgnoreCase(expectedValue.trim())) {
						logger.warn(
								"[attributes] Variable " + 
										var.getName() + ": Attribute " + 
										attr.getName() + "  value is not the expected value (check case or blanks). " +
										"Expected value: '" + expectedValue + "', read value:'" +
										realValue + "'. Attribute case will be fixed during conversion."); 
					}
					else if (attr.getStringValue().trim().equalsIgnoreCase(oldOne)){
						logger.warn(
								"[attributes] Variable " + 
										var.getName() + ": Attribute " + 
										attr.getName() + "  value is not the expected value. " +
										"Expected value: '" + expectedValue + "', read value:'" +
										realValue + "'. Attribute will be fixed during conversion."); 
					}
					else {
						logger.error(
								"[attributes] Variable " + 
										var.getName() + ": Attribute " + 
										attr.getName() + "  value is not the expected value: " +
										"Expected value: '" + expectedValue + "', read value:'" +
										realValue + "'."); 
						hasErrors = true;
					}
				}
			}
		} catch (ValidationException e1) {
			logger.error("Check on variable aborted " + ParameterNames.SDN_EDMO_CODE);
			hasErrors = true;
		}
		
		

		/**
		 * SDN_BOT_DEPTH
		 */
		try {
			// SDN_BOT_DEPTH is mandatory for profiles and optional for other feature types. The
			// null check below lets an absent optional variable skip all further checks.
			Variable var  = null;
			if (model.isProfile()) {
				var = checkVarPresenceAndType(ParameterNames.SDN_BOT_DEPTH, DataType.FLOAT, 
						CFModel.VAR_CATEGORY.SDN, Validator.PRESENCE.MANDATORY);
			}
			else {
				var = checkVarPresenceAndType(ParameterNames.SDN_BOT_DEPTH, DataType.FLOAT, 
						CFModel.VAR_CATEGORY.SDN, Validator.PRESENCE.OPTIONAL);
			}
			
			if (var != null) {
				// variable's dimensions
				if (model.isProfile() || model.isTimeSeries()) {
					checkVariableDimensions(var, new String[]{ParameterNames.INSTANCE});
				}
				else if (model.isTrajectory()) {
					checkVariableDimensions(var, new String[]{ParameterNames.INSTANCE, ParameterNames.MAXT});
				}

				// variable's attributes
				Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
				checkAttributeValueSDNBotDepthLongName(var, attr);

				attr = checkAttributePresence(var, ParameterNames.STANDARD_NAME, Validator.PRESENCE.MANDATORY);
				checkAttributeValueIsExpectedString(var, attr, "sea_floor_depth_below_sea_surface");
				
				attr = checkAttributePresence(var, ParameterNames.UNIT, Validator.PRESENCE.MANDATORY);
				checkAttributeValueIsExpectedString(var, attr, "meters");
				
				checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P01", ParameterNames.SDN_PARAMETER_URN, ParameterNames.SDN_PARAMETER_NAME, PRESENCE.MANDATORY);
				// additional control for SDN_BOT_DEPTH
				try {
					attr = var.findAttribute(ParameterNames.SDN_PARAMETER_URN);
					if ( attr != null) { 
						String codeP01 = attr.getStringValue(); 
						if(!ExternalResourcesManager.getInstance().getSdnVocabularyManager().isP01mappedToP02(SDNTools.getCodeWithoutSdnPrefix(codeP01), "MBAN")) {
							logger.error(
									"[attributes] Variable " + var.getName() + ": Attribute " + attr.getName() + " shall be mapped to the P02 code MBAN."); 
							hasErrors = true; 
						}
					}
				} catch (VocabularyException e) {
					logger.error(
							"[attributes] Variable " + var.getName() + ": Attribute " + attr.getName() + ". " + e.getMessage()); 
					hasErrors = true; 
				} 
				
				// Units are pinned to metres in every form: units text, P06 URN and P06 name. The
				// fill value must be -999.0F.
				attr = checkAttributePresence(var, ParameterNames.SDN_UOM_URN, Validator.PRESENCE.MANDATORY);
				checkAttributeValueIsExpectedString(var, attr, "SDN:P06::ULAA");

				attr = checkAttributePresence(var, ParameterNames.SDN_UOM_NAME, Validator.PRESENCE.MANDATORY);
				checkAttributeValueIsExpectedString(var, attr, "Metres");

				attr = checkAttributePresence(var, ParameterNames.FILLVALUE, Validator.PRESENCE.MANDATORY);
				checkAttributeValueIsExpectedFloat(var, attr, -999.0F);
			}
		} catch (ValidationException e1) {
			logger.error("Check on variable aborted " + ParameterNames.SDN_BOT_DEPTH);
			hasErrors = true;
		}

		/**
		 * SDN_REFERENCE (optional) or SDN_XLINK
		 */
		detectReferencesType();
    	if (model.hasSDNReferences()) {
			try {    
				// The variable is looked up in the file and its own name is passed, so the
				// presence and type check runs on the stored variable name.
				Variable var = checkVarPresenceAndType(
						inputFile.findVariable(ParameterNames.SDN_REFERENCE).getName(), 
						DataType.CHAR, CFModel.VAR_CATEGORY.SDN, Validator.PRESENCE.OPTIONAL);

				// variable's dimensions
				checkVariableDimensions(var, new String[]{ParameterNames.INSTANCE, "STRING"});
				
	    		// variable's attributes
	    		Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
	    		checkAttributeValueIsExpectedString(var, attr, "Usage metadata reference");
				
			} catch (ValidationException e1) {
				logger.error("Check on variable aborted " + ParameterNames.SDN_REFERENCE);
				hasErrors = true;
			}
    	} else if (model.hasSDNXLinks()) {
			try {    
				Variable var = checkVarPresenceAndType(
						inputFile.findVariable(ParameterNames.SDN_XLINK).getName(), 
						DataType.CHAR, CFModel.VAR_CATEGORY.SDN, Validator.PRESENCE.OPTIONAL);

				// variable's dimensions
				checkVariableDimensions(var, new String[]{ParameterNames.INSTANCE, ParameterNames.REFMAX, "STRING"});
				
	    		// variable's attributes
	    		Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
	    		checkAttributeValueIsExpectedString(var, attr, "External resource linkages");

			} catch (ValidationException e1) {
				logger.error("Check on variable aborted " + ParameterNames.SDN_XLINK);
				hasErrors = true;
			}
    	}			

		
	}

	@Override
	protected void checkSpecificCoordVars() {
		// N/A in CFPoint
	}

	/**
	 * zVarName builds the required coordinates string; for zVarName "DEPTH" it must read "TIME
	 * DEPTH LATITUDE LONGITUDE". Each variable's ancillary_variables must name its QC companion:
	 * the variable name plus SUFFIXE_QC.
	 */
	@Override
	protected void checkSpecificGeophysicalVars(String zVarName) {

		for (String geophysVarName : model.getGeophysicalVars().keySet()) {
			Variable var = model.getGeophysicalVars().get(geophysVarName);
			
			// check variable's dimensions
			checkGeophysicalVariableDimensions(var);
			
    		// variable's attributes
			Attribute attr = checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.MANDATORY);
			
			attr = checkAttributePresence(var, ParameterNames.STANDARD_NAME, Validator.PRESENCE.OPTIONAL_RECOMMENDED);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.OPTIONAL_RECOMMENDED);

			attr = checkAttributePresence(var, ParameterNames.UNIT, Validator.PRESENCE.MANDATORY);
			checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.MANDATORY);

			attr = checkAttributePresence(var, ParameterNames.COORDINATES, Validator.PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, "TIME " + zVarName + " LATITUDE LONGITUDE");

			attr = checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE, Validator.PRESENCE.MANDATORY);
			checkAttributeValueIsExpectedString(var, attr, var.getName() + ParameterNames.SUFFIXE_QC);
			
			// P01 parameter and P06 unit attributes are mandatory and must be BODC compliant. L22
			// instrument attributes are checked only as optional.
			checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P01", ParameterNames.SDN_PARAMETER_URN, ParameterNames.SDN_PARAMETER_NAME, PRESENCE.MANDATORY);
			checkAttributesSDNParameterAndUomIsBODCCompliant(var, "P06", ParameterNames.SDN_UOM_URN, ParameterNames.SDN_UOM_NAME, Validator.PRESENCE.MANDATORY);
			checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22", ParameterNames.SDN_INSTRUMENT_URN, ParameterNames.SDN_INSTRUMENT_NAME, PRESENCE.OPTIONAL);
		}
	}

	/**
	 * Every geophysical var shall have an associated QC var
	 */
	@Override
	protected void checkSpecificGeophysicalQCVars() {
		
		// The QC variable is looked up by the geophysical name plus SUFFIXE_QC. A missing entry is
		// an error; a found one gets the same dimension check as its geophysical variable, then
		// the QC attribute checks.
		for (String geophysVarName : model.getGeophysicalVars().keySet()) {
			
			// one quality control var shall be associated to the geophysical var
			if (!model.getGeophysicalQCVars().containsKey(geophysVarName +  ParameterNames.SUFFIXE_QC)) {
				logger.error(
						"Mandatory Geophysical variable not found: " + geophysVarName + 
						ParameterNames.SUFFIXE_QC);
				hasErrors=true;	
			}
			else {
				Variable var = model.getGeophysicalQCVars().get(geophysVarName + ParameterNames.SUFFIXE_QC);

				// checking qc var dimension
				checkGeophysicalVariableDimensions(var);

				checkQCVarAttributes(var);
			}
		}	
	}
}
