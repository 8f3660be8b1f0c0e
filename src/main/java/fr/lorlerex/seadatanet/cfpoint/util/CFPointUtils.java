package fr.lorlerex.seadatanet.cfpoint.util;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;

/**
 * Static conversion helpers for writing values into netCDF variables of a given DataType.
 */
public class CFPointUtils {
	
	private static final Logger logger = LogManager.getLogger(CFPointUtils.class);

	/**
	 * Convert the given value to the type specified.
	 * 
	 * @param type : targeted type
	 * @param value : value to convert (we assume the value is correctly instantiated if present)
	 * @return the values fills by the correct type. Or null if the value is not present or the type is not supported.
	 * 
	 */
	public static Object convertValue(DataType type, Object value) throws CFPointException
	{
		// Null, or a value whose text is empty, gives null, as does any type not handled below.
		if (   (value != null) 
			&& (!value.toString().isEmpty()) ) {
			if( type == DataType.FLOAT ) {
				// FLOAT values also come back as a Double.
				return Double.valueOf(value.toString()).doubleValue();
			} else if ( type == DataType.DOUBLE ) {
				return Double.valueOf(value.toString()).doubleValue();
			} else if( type == DataType.INT ) {
				try {
					return Integer.valueOf(value.toString()).intValue();
				} catch (Exception e) {
					// Numeric text outside the int range is logged and rethrown as
					// CFPointException, numeric text within it (such as "12.0") is rounded;
					// non-numeric text makes Double.valueOf throw NumberFormatException, which
					// escapes instead.
					if (Double.valueOf(value.toString()) > Integer.MAX_VALUE) {
						logger.error("Value " + value.toString() + " is too big to be converted as integer. This value is not supported in netCDF-3");
					} else if (Double.valueOf(value.toString()) < Integer.MIN_VALUE) {
						logger.error("Value " + value.toString() + " is too big to be converted as integer. This value is not supported in netCDF-3");
					} else {
						return (int) Math.round(Double.valueOf(value.toString()));
					}
					throw new CFPointException("value " + value.toString() + " is too big to be converted as integer. This value is not supported in netCDF-3");
				}
			} else if ( type == DataType.BYTE ) {
				// First byte of the text in the platform default charset, not a parsed number.
				return value.toString().getBytes()[0];
			} else if ( type == DataType.CHAR ) {
				return value.toString();
			} 
		}
		return null;
	}

}
