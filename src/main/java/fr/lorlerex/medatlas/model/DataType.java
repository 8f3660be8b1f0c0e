/*
 * Immutable wrapper around one code from a cruise header "Data Type=" line; checkDataType builds
 * it only after the code has passed its length check and its C77 check.
 */
package fr.lorlerex.medatlas.model;

/**
 * A data type (SeaDataNet C77 / ROSCOP code) declared in the cruise header.
 */
public class DataType {

	private final String code;

	public DataType(String code) {
		this.code = code;
	}

	/** The 3-character code, trimmed. */
	public String getCode() {
		return code;
	}
}
