/*
 * Constants only; the private constructor prevents instances, and each string pairs with one
 * InputType other than NA.
 */
package fr.lorlerex.seadatanet.odv.resources;

/**
 * Fixed texts used when an ODV file is converted: the feature names put before "grouping label"
 * in the long name of the cruise variable.
 */
public class Intern {
	public static final String PROFILE = "Profile";
	public static final String TIMESERIES = "Time series";
	public static final String TRAJECTORY = "Trajectory";

	private Intern() {
	}
}
