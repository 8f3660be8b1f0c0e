/*
 * Holds only the InputType enum, whose three station kinds are told apart by which parameters come
 * first; the class itself cannot be instantiated.
 */
package fr.lorlerex.medatlas.input;

/**
 * Kinds of MEDATLAS stations.
 */
public class MedatlasValidator {

	/**
	 * PROFILE: PRES, DEPH or DPSF first; TIMESERIES: YEAR, MNTH, DAYX, TIME first; TRAJECTORY:
	 * these followed by LATX and LONX.
	 */
	public enum InputType {
		PROFILE, TIMESERIES, TRAJECTORY
	}

	private MedatlasValidator() {
	}
}
