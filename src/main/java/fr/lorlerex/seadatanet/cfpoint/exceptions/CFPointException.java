/*
 * Checked exception of the CF-point code, made from a message, a cause or both. The cause-only
 * form takes the cause's text as its message.
 */
package fr.lorlerex.seadatanet.cfpoint.exceptions;

/**
 * Failure while reading or writing a CF-point file.
 */
public class CFPointException extends Exception {
	private static final long serialVersionUID = 1L;

	public CFPointException(String message) {
		super(message);
	}

	public CFPointException(String message, Throwable cause) {
		super(message, cause);
	}

	public CFPointException(Throwable cause) {
		super(cause);
	}
}
