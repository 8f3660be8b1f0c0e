/*
 * Adds to SdnVariable the BODC vocabulary attributes as URN and label pairs. The constructor
 * always writes long_name, units and the P01/P06 pairs, and adds standard_name only when it is not
 * null. The optional L22 instrument and L33 fall-rate pairs come from setters that prefix the bare
 * key. A null argument other than standardName is stored as a null value and makes the variable
 * non-compliant.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * A variable described by BODC vocabulary terms: parameter (P01) and unit (P06), optionally the
 * instrument (L22) and the fall rate (L33). Each term is written as a pair of attributes, the URN
 * (SDN:list::key) and the label.
 */
public abstract class SdnVocabVariable extends SdnVariable {

	/**
	 * Joined with a bare L22 key: key K becomes the URN SDN:L22::K.
	 */
	private static final String L22_PREFIX = "SDN:L22::";
	/**
	 * Joined with a bare L33 key in the same way.
	 */
	private static final String L33_PREFIX = "SDN:L33::";

	/**
	 * Sets long_name, standard_name (left out when null), units and the P01/P06 attribute pairs.
	 */
	protected SdnVocabVariable(String varName, DataType dataType, List<Dimension> dims, String longName, String standardName,
			String unit, String sdnParameterUrn, String sdnParameterName, String sdnUomUrn, String sdnUomName) {
		super(varName, dataType, dims);
		addVariableAttribute(ParameterNames.LONG_NAME, longName);
		// Leaving the attribute out, rather than storing null, keeps a variable with no standard
		// name compliant.
		if (standardName != null) {
			addVariableAttribute(ParameterNames.STANDARD_NAME, standardName);
		}
		// Stored even when null; the null value makes the variable non-compliant until it is set
		// again.
		addVariableAttribute(ParameterNames.UNIT, unit);
		addVariableAttribute(ParameterNames.SDN_PARAMETER_URN, sdnParameterUrn);
		addVariableAttribute(ParameterNames.SDN_PARAMETER_NAME, sdnParameterName);
		addVariableAttribute(ParameterNames.SDN_UOM_URN, sdnUomUrn);
		addVariableAttribute(ParameterNames.SDN_UOM_NAME, sdnUomName);
	}

	/**
	 * Sets the instrument attributes.
	 * 
	 * @param label
	 *            L22 label
	 * @param code
	 *            L22 key, without the SDN:L22:: prefix
	 */
	public void setInstrument(String label, String code) {
		// Calling this again replaces both attributes in their first positions. A null code
		// becomes the text "SDN:L22::null", while a null label makes the variable non-compliant.
		addVariableAttribute(ParameterNames.SDN_INSTRUMENT_URN, L22_PREFIX + code);
		addVariableAttribute(ParameterNames.SDN_INSTRUMENT_NAME, label);
	}

	/**
	 * Sets the fall rate attributes.
	 * 
	 * @param label
	 *            L33 label
	 * @param code
	 *            L33 key, without the SDN:L33:: prefix
	 */
	public void setFall_rate(String label, String code) {
		// As with setInstrument: repeated calls replace both attributes, and a null code becomes
		// the text "SDN:L33::null".
		addVariableAttribute(ParameterNames.SDN_FALLRATE_URN, L33_PREFIX + code);
		addVariableAttribute(ParameterNames.SDN_FALLRATE_NAME, label);
	}
}
