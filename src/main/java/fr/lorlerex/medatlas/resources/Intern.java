/*
 * Static names shared by the MEDATLAS reading code. The parseElt_ values are the keys of the
 * layout resource that Properties loads; a key the resource lacks makes Properties.getParseElement
 * throw IllegalArgumentException when it is first used. The fields are public, static and not
 * final, so any code can reassign them, and every later lookup then uses the new name.
 */
package fr.lorlerex.medatlas.resources;

/**
 * Internal names: the first character of MEDATLAS header lines and the names of the parse elements
 * of the layout resource.
 */
public class Intern {

	/** First character of the cruise line 1 and of every station header line. */
	public static String file_first_med = "*";

	public static String parseElt_cruise_ref = "cruise.ref";
	public static String parseElt_cruise_name = "cruise.name";
	public static String parseElt_cruise_shipCode = "cruise.shipCode";
	public static String parseElt_cruise_shipName = "cruise.shipName";
	public static String parseElt_cruise_startDate = "cruise.startDate";
	public static String parseElt_cruise_endDate = "cruise.endDate";
	public static String parseElt_cruise_region = "cruise.region";
	public static String parseElt_cruise_country = "cruise.country";
	public static String parseElt_cruise_chiefScientist = "cruise.chiefScientist";
	public static String parseElt_cruise_project = "cruise.project";
	public static String parseElt_cruise_archivingCentre = "cruise.archivingCentre";
	public static String parseElt_cruise_availability = "cruise.availability";
	/**
	 * The dataType keyword must start the line, while the number and QC keywords are checked with
	 * hasKeyWord just before their fields.
	 */
	public static String parseElt_cruise_dataType = "cruise.dataType";
	public static String parseElt_cruise_dataTypeNumber = "cruise.dataTypeNumber";
	public static String parseElt_cruise_dataTypeQC = "cruise.dataTypeQC";
	public static String parseElt_cruise_comment = "cruise.comment";

	/**
	 * Station header elements; their columns and keywords live only in the layout resource.
	 */
	public static String parseElt_station_ref = "station.ref";
	public static String parseElt_station_number = "station.number";
	public static String parseElt_station_dataType = "station.dataType";
	public static String parseElt_station_date = "station.date";
	public static String parseElt_station_time = "station.time";
	public static String parseElt_station_latitude = "station.latitude";
	public static String parseElt_station_longitude = "station.longitude";
	public static String parseElt_station_bottomDepth = "station.bottomDepth";
	public static String parseElt_station_qc = "station.qc";
	public static String parseElt_station_nbparameters = "station.nbParameters";
	public static String parseElt_station_recordLines = "station.recordLines";
	/**
	 * One entry per parameter line; the names match the code, name, unit and default arguments of
	 * MedatlasParameter's constructor.
	 */
	public static String parseElt_station_param_code = "station.param.code";
	public static String parseElt_station_param_name = "station.param.name";
	public static String parseElt_station_param_unit = "station.param.unit";
	public static String parseElt_station_param_default = "station.param.default";
	public static String parseElt_station_globalQCFlag = "station.globalQCFlag";
	public static String parseElt_station_dcHistory = "station.dcHistory";
	public static String parseElt_station_dmHistory = "station.dmHistory";
	public static String parseElt_station_comment = "station.comment";
	public static String parseElt_station_surface = "station.surface";
	public static String parseElt_station_edmocode = "station.edmoCode";
	public static String parseElt_station_localcdiid = "station.localCdiId";
	public static String parseElt_station_sdn_subject = "station.sdn.subject";
	public static String parseElt_station_sdn_bodcV1_object = "station.sdn.bodcV1.object";
	public static String parseElt_station_sdn_bodcV2_object = "station.sdn.bodcV2.object";

	// ADDITIONAL INFORMATION lines 1 to 4
	public static String parseElt_station_edate = "station.additional.date";
	public static String parseElt_station_etime = "station.additional.time";
	public static String parseElt_station_elatitude = "station.additional.latitude";
	public static String parseElt_station_elongitude = "station.additional.longitude";
	public static String parseElt_station_edepth = "station.additional.depth";
	public static String parseElt_station_additional_qc = "station.additional.qc";
	/**
	 * Each value and its QC are separate elements, and Station stores the pair together as one
	 * Value.
	 */
	public static String parseElt_station_sensordepth = "station.additional.sensorDepth";
	public static String parseElt_station_sensordepth_qc = "station.additional.sensorDepthQC";
	public static String parseElt_station_distanceToBottom = "station.additional.distanceToBottom";
	public static String parseElt_station_distanceToBottom_qc = "station.additional.distanceToBottomQC";
	public static String parseElt_station_duration = "station.additional.duration";
	public static String parseElt_station_duration_qc = "station.additional.durationQC";
	public static String parseElt_station_samplingRate = "station.additional.samplingRate";
	public static String parseElt_station_magneticDeclination = "station.additional.magneticDeclination";

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Intern() {
	}
}
