/*
 * Checked exception for a reference whose term is not in a BODC list; SdnXLinkReference wraps the
 * failed vocabulary lookup as its cause.
 */
package fr.lorlerex.sismer_tools.seadatanet;

/**
 * A SeaDataNet reference names a term missing from a BODC list.
 */
public class SDNXLinkBODCException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDNXLinkBODCException(String message) {
		super(message);
	}

	public SDNXLinkBODCException(String message, Throwable cause) {
		super(message, cause);
	}
}
