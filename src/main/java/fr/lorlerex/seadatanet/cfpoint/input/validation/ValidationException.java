/*
 * Checked exception thrown by validation helpers. HFRadarValidator catches it to abort the checks
 * of one variable.
 */
package fr.lorlerex.seadatanet.cfpoint.input.validation;

/**
 * Failure of the validation of a NetCDF file.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
