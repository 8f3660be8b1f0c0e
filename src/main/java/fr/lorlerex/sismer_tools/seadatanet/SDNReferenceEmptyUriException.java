/*
 * Checked exception raised by SDNReferenceParser when a reference element has a missing or blank
 * xlink:href.
 */
package fr.lorlerex.sismer_tools.seadatanet;

/**
 * A SeaDataNet reference has no URI.
 */
public class SDNReferenceEmptyUriException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDNReferenceEmptyUriException(String message) {
		super(message);
	}
}
