/*
 * Constants holder for the four time columns shared by time series and trajectories. The protected
 * constructor lets TrajectoryDataReader extend the class and inherit these indexes.
 */
package fr.lorlerex.medatlas.input;

/**
 * Column positions (0-based) in the data lines of a MEDATLAS time series or trajectory, whose
 * first four parameters are YEAR, MNTH, DAYX and TIME.
 */
public class TimeRefDataReader {

	public static final int TS_OR_TRAJ_TYPEA_PARAM_YEAR_INDEX = 0;
	public static final int TS_OR_TRAJ_TYPEA_PARAM_MONTH_INDEX = 1;
	public static final int TS_OR_TRAJ_TYPEA_PARAM_DAY_INDEX = 2;
	public static final int TS_OR_TRAJ_TYPEA_PARAM_TIME_INDEX = 3;

	protected TimeRefDataReader() {
	}
}
