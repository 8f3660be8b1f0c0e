/*
 * Constants holder with no instances, giving the 0-based column of a profile's vertical reference
 * in its data lines.
 */
package fr.lorlerex.medatlas.input;

/**
 * Column positions (0-based) in the data lines of a MEDATLAS vertical profile.
 */
public class ProfileDataReader {

	/** The vertical reference (PRES, DEPH or DPSF) is the first column. */
	public static final int PROFILE_PARAM_Z_INDEX = 0;

	private ProfileDataReader() {
	}
}
