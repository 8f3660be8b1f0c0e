/*
 * Adds latitude and longitude column indexes 4 and 5 to the inherited time indexes 0 to 3; the
 * class has no instances.
 */
package fr.lorlerex.medatlas.input;

/**
 * Column positions (0-based) in the data lines of a MEDATLAS trajectory: LATX and LONX follow the
 * four time columns.
 */
public class TrajectoryDataReader extends TimeRefDataReader {

	public static final int TRAJ_PARAM_LATITUDE_INDEX = 4;
	public static final int TRAJ_PARAM_LONGITUDE_INDEX = 5;

	private TrajectoryDataReader() {
	}
}
