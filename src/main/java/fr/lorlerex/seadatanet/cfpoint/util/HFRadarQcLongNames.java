/*
 * Holds two fixed lookup tables from quality-control variable name to its expected long_name, one
 * for radial files and one for total files. Both share the time, position, depth, overall,
 * variance and velocity flags. Only the radial table has over-water, median filter, average
 * bearing and radial count, and only the total table has data density and GDOP. Map.of rejects
 * duplicate keys, so two constants resolving to the same name would fail class initialisation; the
 * iteration order of both maps is unspecified.
 */
package fr.lorlerex.seadatanet.cfpoint.util;

import java.util.Map;

/**
 * Expected long_name of each quality control variable of an HF radar file, by variable name, as
 * given by the European HF radar data model (SeaDataNet flavour): one table for radial files, one
 * for total files.
 */
public class HFRadarQcLongNames {

	/**
	 * Private, so the class only holds static tables and is never instantiated.
	 */
	private HFRadarQcLongNames() {
	}

	/** QC variables of a radial file */
	public static Map<String, String> HfrRadialQcLongNames = Map.of(
			ParameterNames.TIME + ParameterNames.SUFFIXE_QC, "Time SeaDataNet Quality Flag",
			ParameterNames.POSITION_SEADATANET_QC, "Position SeaDataNet Quality Flags",
			ParameterNames.DEPTH + ParameterNames.SUFFIXE_QC, "Depth SeaDataNet Quality Flag",
			ParameterNames.HFR_QCFLAG, "Overall Quality Flags",
			ParameterNames.HFR_OWTR_QC, "Over-water Quality Flags",
			ParameterNames.HFR_MDFL_QC, "Median Filter Quality Flags",
			ParameterNames.HFR_VART_QC, "Variance Threshold Quality Flags",
			ParameterNames.HFR_CSPD_QC, "Velocity Threshold Quality Flags",
			ParameterNames.HFR_AVRB_QC, "Average Radial Bearing Quality Flag",
			ParameterNames.HFR_RDCT_QC, "Radial Count Quality Flag");

	/** QC variables of a total file */
	public static Map<String, String> HfrTotalQcLongNames = Map.of(
			ParameterNames.TIME + ParameterNames.SUFFIXE_QC, "Time SeaDataNet Quality Flag",
			ParameterNames.POSITION_SEADATANET_QC, "Position SeaDataNet Quality Flags",
			ParameterNames.DEPTH + ParameterNames.SUFFIXE_QC, "Depth SeaDataNet Quality Flag",
			ParameterNames.HFR_QCFLAG, "Overall Quality Flags",
			ParameterNames.HFR_DDNS_QC, "Data Density Threshold Quality Flags",
			ParameterNames.HFR_VART_QC, "Variance Threshold Quality Flags",
			ParameterNames.HFR_CSPD_QC, "Velocity Threshold Quality Flags",
			ParameterNames.HFR_GDOP_QC, "GDOP Threshold Quality Flags");
}
