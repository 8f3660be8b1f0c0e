/*
 * Builds, at construction, the ordered list of global attributes for an output CF-point file. It
 * stamps date_update with the UTC time of the call and matches the input type name against the
 * CFModel feature types.
 */
package fr.lorlerex.seadatanet.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.resources.CFPointConstants;

import java.util.ArrayList;
import java.util.List;

import ucar.nc2.Attribute;

/**
 * The global attributes of a SeaDataNet CF-point file: Conventions, title, date_update (now, UTC)
 * and featureType.
 */
public class SdnGlobalAttribute {

	private final List<Attribute> attributes = new ArrayList<>();

	/**
	 * Builds the global attributes.
	 * 
	 * @param inputType
	 *            the input type name, e.g. "PROFILE", "TIMESERIES" or "TRAJECTORY" (any case); it
	 *            gives featureType in its CF spelling. An empty or unknown type gives no featureType.
	 * @param title
	 *            the title
	 */
	public SdnGlobalAttribute(String inputType, String title) {
		attributes.add(new Attribute(ParameterNames.CONVENTIONS, ParameterValues.GLOBAL_ATTR_CONVENTIONS));
		attributes.add(new Attribute(ParameterNames.TITLE, title));
		// The time is taken once, so two objects built at different times carry different dates.
		attributes.add(new Attribute(ParameterNames.DATE_UPDATE,
				DateTools.getUTCLongAsString(System.currentTimeMillis(), CFPointConstants.DATE_UPDATE_FORMAT)));
		for (CFModel.FEATURE_TYPE featureType : CFModel.FEATURE_TYPE.values()) {
			// A null inputType never matches, since equalsIgnoreCase(null) is false. Each feature
			// type whose name matches, ignoring case, adds one attribute.
			if (featureType.toString().equalsIgnoreCase(inputType)) {
				attributes.add(new Attribute(ParameterNames.FEATURE_TYPE, featureType.toString()));
			}
		}
	}

	/**
	 * @return the global attributes, in writing order
	 */
	public List<Attribute> getAttributes() {
		// Returns the list itself, not a copy, so changes made by a caller change what this object
		// holds.
		return attributes;
	}
}
