/*
 * Checked exception with message and message-and-cause constructors; DateTools throws it when a
 * date does not match its pattern.
 */
package fr.lorlerex.sismer_tools;

/**
 * Generic failure of the SISMER tools (e.g. a term missing from a BODC list).
 */
public class SismerToolsException extends Exception {
	private static final long serialVersionUID = 1L;

	public SismerToolsException(String message) {
		super(message);
	}

	public SismerToolsException(String message, Throwable cause) {
		super(message, cause);
	}
}
