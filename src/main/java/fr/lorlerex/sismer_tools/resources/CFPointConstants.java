/*
 * Shared constant strings for CF point output: the .nc file extension, date and time format
 * patterns, and cruise-related key strings.
 */
package fr.lorlerex.sismer_tools.resources;

/**
 * Constants used for CF point data
 */
public interface CFPointConstants {

	/**
	 * Date-time pattern whose XXX part writes the zone offset with a colon, such as +01:00, or Z
	 * for UTC.
	 */
	public final static String DATE_UPDATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
	public final static String CFPOINT_EXTENSION = ".nc";
	public static final String CRUISE_START_DATE = "start_date";
	public static final String CRUISE_END_DATE = "end_date";
	public static final String CRUISE_SHIP_CODE = "shipcode";
	public static final String CRUISE_SHIP_NAME = "shipname";
	public static final String CRUISE_REGION = "region";
	public static final String CRUISE_COUNTRY = "country";
	public static final String CRUISE_LABORATORIES = "laboratories";
	public static final String CRUISE_CHIEFSCIENTIST = "chiefscientist";
	public static final String CRUISE_PROJECT = "project";
	public static final String CRUISE_DATACENTER = "datacenter";
	public static final String CRUISE_AVAILABILITY = "availability";
	public static final String CRUISE_COMMENT = "comment";
	public static final String CRUISE_LONG_NAME = "long_name";
	public static final String SDN_CRUISE_LONGNAME_SUFFIX = "grouping label";
	/**
	 * Date-only pattern of ten characters with dashes, distinct from the compact eight-digit
	 * STATION_DATA_DATE form.
	 */
	public static final String CRUISE_START_END_DATE_FORMAT ="yyyy-MM-dd";
	public static final String LOCALCDIID_ROLE_ID_SUFFIX = "_id";
	public static final String STATION_DATA_DATE = "yyyyMMdd";
	/**
	 * Six-digit time of day on a 24-hour clock, with no separators.
	 */
	public static final String STATION_DATA_TIME = "HHmmss";
}
