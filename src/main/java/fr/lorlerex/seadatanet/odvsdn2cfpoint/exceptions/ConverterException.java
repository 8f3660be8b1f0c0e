/*
 * Checked exception with message, message-and-cause and cause-only constructors.
 */
package fr.lorlerex.seadatanet.odvsdn2cfpoint.exceptions;

/**
 * Failure while converting an ODV file to CF-point.
 */
public class ConverterException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConverterException(String message) {
		super(message);
	}

	public ConverterException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConverterException(Throwable cause) {
		super(cause);
	}
}
