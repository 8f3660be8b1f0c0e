/*
 * Checked exception carrying only a message, thrown by the cruise header checks, for example on
 * every format error in strict mode.
 */
package fr.lorlerex.medatlas.exceptions;

/**
 * The MEDATLAS file cannot be read or holds errors.
 */
public class MedatlasReaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public MedatlasReaderException(String message) {
		super(message);
	}
}
