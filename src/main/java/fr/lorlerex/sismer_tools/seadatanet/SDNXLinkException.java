/*
 * Checked exception for a line or URL that cannot be read as a SeaDataNet reference.
 */
package fr.lorlerex.sismer_tools.seadatanet;

/**
 * Invalid SeaDataNet reference line.
 */
public class SDNXLinkException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDNXLinkException(String message) {
		super(message);
	}
}
