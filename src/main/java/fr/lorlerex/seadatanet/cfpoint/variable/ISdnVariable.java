package fr.lorlerex.seadatanet.cfpoint.variable;

import java.util.List;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;

/**
 * A variable of a SeaDataNet CF-point file, built in memory before the file is written: its name,
 * type, dimensions and attributes, and the name of its quality-flag companion if it has one.
 */
public interface ISdnVariable {

	/**
	 * @return the netCDF variable name
	 */
	String getVarName();

	/**
	 * @return true when the variable can be written: it has a name, all its dimensions and a value
	 *         for each of its attributes
	 */
	boolean isSDNCompliant();

	/**
	 * @return the netCDF type of the variable
	 */
	DataType getDataType();

	/**
	 * @return the dimensions of the variable, in order
	 */
	List<Dimension> getDimensions();

	/**
	 * Replaces the dimensions, e.g. when a string length dimension is resized.
	 * 
	 * @param dimensions
	 *            the new dimensions, in order
	 */
	void setDimensions(List<Dimension> dimensions);

	/**
	 * @return the attributes to write, in the order they were added
	 */
	List<Attribute> getAttributes();

	/**
	 * @return the name of the quality-flag variable named by ancillary_variables, or null
	 */
	String getAncillaryVarName();
}
