/*
 * Checked exception with the three usual Exception constructors, so callers must declare or catch
 * it.
 */
package fr.lorlerex.seadatanet.odv.output;

/**
 * Failure while writing from an ODV file.
 */
public class OdvException extends Exception {
	private static final long serialVersionUID = 1L;

	public OdvException(String message) {
		super(message);
	}

	public OdvException(String message, Throwable cause) {
		super(message, cause);
	}

	public OdvException(Throwable cause) {
		super(cause);
	}
}
