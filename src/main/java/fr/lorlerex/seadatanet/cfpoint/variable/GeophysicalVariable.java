/*
 * Describes one measured column: vocabulary attributes with no standard_name, a coordinates
 * attribute, and a flag variable named after the column. A flag that writers set as they put real
 * values lets them skip a column that would hold only fill values.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * A measured parameter (double, or char for text), with its coordinates and its quality-flag
 * variable named after it. It remembers whether any real value was given, so a column holding only
 * fill values can be left out of the file.
 */
public class GeophysicalVariable extends SdnVocabVariable {

	/**
	 * Starts false, and setHasNonDefaultValues only ever sets it to true; it never goes back.
	 */
	private boolean hasNonDefaultValues = false;

	/**
	 * Builds a geophysical variable.
	 * 
	 * @param name
	 *            variable name
	 * @param type
	 *            DOUBLE or CHAR
	 * @param dims
	 *            [INSTANCE, MAXZ or MAXT] plus the string length for CHAR
	 * @param longName
	 *            long_name
	 * @param coordinates
	 *            the coordinates attribute ("TIME z LATITUDE LONGITUDE")
	 */
	public GeophysicalVariable(String name, DataType type, List<Dimension> dims, String longName, String coordinates, String unit,
			String sdnParameterUrn, String sdnParameterName, String sdnUomUrn, String sdnUomName) {
		// standard_name is passed as null, so SdnVocabVariable leaves that attribute out.
		super(name, type, dims, longName, null, unit, sdnParameterUrn, sdnParameterName, sdnUomUrn, sdnUomName);
		addVariableAttribute(ParameterNames.COORDINATES, coordinates);
		// For a variable named V, the flag variable is V followed by SUFFIXE_QC, which is what
		// SdnQcVariable should be built with.
		setAncillaryVarName(name + ParameterNames.SUFFIXE_QC);
	}

	/**
	 * Records that a real (non-missing) value was given for this variable.
	 */
	public void setHasNonDefaultValues() {
		// Called once per real value; repeated calls have no further effect.
		this.hasNonDefaultValues = true;
	}

	/**
	 * @return true when no real value was given, i.e. the variable would hold only fill values
	 */
	public boolean isAllValuesDefault() {
		// Stays true until setHasNonDefaultValues is first called, so a variable nobody fed counts
		// as all-default.
		return !hasNonDefaultValues;
	}
}
