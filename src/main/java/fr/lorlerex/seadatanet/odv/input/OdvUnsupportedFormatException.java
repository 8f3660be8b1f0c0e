/*
 * A checked exception that the reader throws for any format other than the one it can validate.
 */
package fr.lorlerex.seadatanet.odv.input;

/**
 * The ODV file is not in a supported format.
 */
public class OdvUnsupportedFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public OdvUnsupportedFormatException(String message) {
		super(message);
	}
}
