/*
 * Base of every variable: it holds name, type, a private copy of the dimensions and an ordered
 * attribute map. Subclass constructors add attributes in order, and getAttributes turns them into
 * netCDF Attributes for the writer. isSDNCompliant rejects a variable with a blank name, a null
 * type, a null dimension or any null attribute value. A null from a constructor argument therefore
 * blocks the variable until that attribute is set again.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.util.CFPointUtils;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;

/**
 * Common part of the CF-point variables: name, type, dimensions and attributes kept in the order
 * they are added (adding an attribute again replaces its value).
 */
public abstract class SdnVariable implements ISdnVariable {

	protected String varName;
	protected DataType dataType;
	protected List<Dimension> dimensions;
	protected String ancillaryVarName;

	/**
	 * Attribute values (String, Number or Array); a null value makes the variable non-compliant.
	 */
	private Map<String, Object> attributes = new LinkedHashMap<>();

	/**
	 * The list is copied, so later changes to the caller's list do not reach this variable.
	 */
	protected SdnVariable(String varName, DataType dataType, List<Dimension> dimensions) {
		this.varName = varName;
		this.dataType = dataType;
		this.dimensions = new ArrayList<>(dimensions);
	}

	/**
	 * Adds (or replaces) a text attribute.
	 * 
	 * @param name
	 *            attribute name
	 * @param value
	 *            attribute value
	 */
	public void addVariableAttribute(String name, String value) {
		// Putting a name that is already present keeps its first position in the LinkedHashMap and
		// only replaces the value.
		attributes.put(name, value);
	}

	/**
	 * Adds (or replaces) a numeric attribute; its netCDF type is the one of the value.
	 */
	protected void addVariableAttribute(String name, Number value) {
		// The boxed type chosen here becomes the attribute's netCDF type, e.g. Float for FLOAT or
		// Byte for BYTE.
		attributes.put(name, value);
	}

	/**
	 * Adds (or replaces) a multi-valued attribute.
	 */
	protected void addVariableAttribute(String name, Array values) {
		attributes.put(name, values);
	}

	/**
	 * Sets _FillValue to the default fill value, converted to the type of the variable.
	 * 
	 * @throws CFPointException
	 *             if the default fill value does not fit the type
	 */
	public void addDefaultFillValue() throws CFPointException {
		// A null result means there is no fill value for this type, and the method throws.
		Object fill = CFPointUtils.convertValue(dataType, ParameterValues.DEFAULT_FILLVALUE);
		if (fill == null) {
			throw new CFPointException("No default fill value for variable " + varName + " of type " + dataType);
		}
		if (dataType == DataType.FLOAT) {
			// convertValue gives a Double for FLOAT, while the attribute must have the variable type
			fill = ((Number) fill).floatValue();
		}
		// A numeric fill becomes a numeric attribute; anything else, such as the fill of a CHAR
		// variable, is stored as its text.
		if (fill instanceof Number) {
			addVariableAttribute(ParameterNames.FILLVALUE, (Number) fill);
		} else {
			addVariableAttribute(ParameterNames.FILLVALUE, fill.toString());
		}
	}

	@Override
	public String getVarName() {
		return varName;
	}

	@Override
	public boolean isSDNCompliant() {
		// A null dimension usually means a dimension was not created before the variable was
		// built.
		if (varName == null || varName.trim().isEmpty() || dataType == null || dimensions.contains(null)) {
			return false;
		}
		// One null attribute value, for example a missing long_name or vocabulary label, is enough
		// to fail.
		return !attributes.containsValue(null);
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public List<Dimension> getDimensions() {
		// This is the live list, so changes made to it by a caller change the variable.
		return dimensions;
	}

	@Override
	public void setDimensions(List<Dimension> dimensions) {
		// Copies the list, as the constructor does; the string-length resize in ISdnVariable goes
		// through here.
		this.dimensions = new ArrayList<>(dimensions);
	}

	@Override
	public List<Attribute> getAttributes() {
		List<Attribute> list = new ArrayList<>();
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			Object value = entry.getValue();
			// Type dispatch: Number first, then Array, and anything else is cast to String.
			if (value instanceof Number) {
				list.add(new Attribute(entry.getKey(), (Number) value));
			} else if (value instanceof Array) {
				list.add(new Attribute(entry.getKey(), (Array) value));
			} else {
				list.add(new Attribute(entry.getKey(), (String) value));
			}
		}
		return list;
	}

	@Override
	public String getAncillaryVarName() {
		return ancillaryVarName;
	}

	/**
	 * Sets ancillary_variables and remembers the name of the quality-flag companion.
	 */
	protected void setAncillaryVarName(String name) {
		// Also writes ancillary_variables, so the attribute and getAncillaryVarName always agree.
		this.ancillaryVarName = name;
		addVariableAttribute(ParameterNames.ANCILLARY_VARIABLE, name);
	}
}
