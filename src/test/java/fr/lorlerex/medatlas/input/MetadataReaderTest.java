/*
 * Tests MetadataReader on MEDATLAS text built by the static helpers. The text is a cruise header
 * followed by stations made by station, each with parameter lines, a comment block, and data lines
 * ending in a line of default values. Each test writes the text to the shared temporary directory
 * and reads it in strict or lenient mode. The valid profile file checks the parsed content, and
 * the other cases alter it one fault at a time and check the reader's message. External resources
 * are set up once, before all tests.
 */
package fr.lorlerex.medatlas.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and checking MEDATLAS files built here, then the faults the reader must report.
 */
class MetadataReaderTest {

	@TempDir
	static Path dir;

	/**
	 * Fixed-width cruise header: the reference, cruise name and ship fields are padded with %-Ns
	 * formats into fixed columns, followed by period, centre, project, archiving, data type and
	 * comment lines.
	 */
	static final String CRUISE = String.join("\n",
			String.format("*%-13s %-32s %-4s %s", "FI35200306008", "MEDATLAS TEST CRUISE", "35HT", "THALASSA"),
			"10/06/2003 20/06/2003 MEDITERRANEAN SEA",
			"35 EXAMPLE MARINE DATA CENTRE, LORIENT",
			String.format("%-40s Project=%s", "JOHN DOE", "TEST"),
			String.format("Regional Archiving= %-2s%19sAvailability=%s", "FI", "", "P"),
			"Data Type=H10 n=0002 QC=Y",
			"COMMENT",
			"cruise made for tests");

	/**
	 * Station 1's SDN reference to the ship; its C17 code equals the cruise ship code, which
	 * unknownTermsAreBodcTermErrors then changes.
	 */
	static final String SHIP_REF = "*<sdn_reference xlink:href=\"https://vocab.nerc.ac.uk/collection/C17/current/35HT/\""
			+ " xlink:role=\"isObservedBy\" xlink:type=\"SDN:L23::NVS2CON\"/>";
	/**
	 * Each parameter line ends with its default value, the filler the data lines use for an absent
	 * value.
	 */
	static final String PRES = param("PRES", "SEA PRESSURE sea surface=0", "decibar", "-999.9");
	static final String TEMP = param("TEMP", "SEA TEMPERATURE", "Celsius degree", "99.999");
	static final String PSAL = param("PSAL", "PRACTICAL SALINITY", "P.S.U.", "99.999");
	/**
	 * Four parameter lines in one string; station counts them by splitting on newlines.
	 */
	static final String TIME_PARAMS = String.join("\n", param("YEAR", "YEAR", "yyyy", "9999"),
			param("MNTH", "MONTH", "mm", "99"), param("DAYX", "DAY", "dd", "99"),
			param("TIME", "TIME", "hhmiss", "999999"));

	/**
	 * Station 1 has three records, the last being the default line, plus an ADDITIONAL INFORMATION
	 * block, a free comment and the ship reference; station 2 has two records and maps PSAL to
	 * PSALPR01.
	 */
	static final String PROFILE = String.join("\n", CRUISE,
			station(1, 3, List.of(PRES, TEMP, PSAL), true, String.join("\n", sdn("ST1", "PSLTZZ01"),
					"*ADDITIONAL INFORMATION",
					"*EDATE=15062003 ETIME=1230 ELAT=N43 15.00 ELON=E005 30.00 EDEPTH=  2480 QC=1111",
					"*SENSOR DEPTH=   10.00 QC=1 DISTANCE TO BOTTOM=  2490.0 QC=1",
					"*DURATION=    3600 QC=1",
					"*SAMPLING RATE=      60 MAGNETIC DECLINATION=    -1.5",
					"*CTD lowered at 12:00", SHIP_REF),
					"   1.0 13.456 38.123 111", "  10.0 13.400 38.125 111", "-999.9 99.999 99.999 999"),
			station(2, 2, List.of(PRES, TEMP, PSAL), true, sdn("ST2", "PSALPR01"),
					"   2.0 14.000 38.000 111", "-999.9 99.999 99.999 999"));

	@BeforeAll
	static void setUpResources() throws Exception {
		// Points the CSR and EDMO service URLs at the local machine; the temporary directory is
		// passed as the second argument.
		String yaml = "csrListWebServiceUrl: http://127.0.0.1:9/csr\nedmoWebServiceUrl: http://127.0.0.1:9/edmo\n";
		ExternalResourcesManager.getInstance(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)),
				dir.toString());
	}

	@Test
	void readsProfileTimeSeriesAndTrajectoryFiles() throws Exception {
		MetadataReader reader = new MetadataReader(write("profile.med", PROFILE), null, true);
		assertEquals("FI35200306008", reader.getCruise().getReference());
		assertEquals("35HT", reader.getCruise().getShipcode());
		assertEquals(List.of("ST1", "ST2"), reader.getInputFileCdiIdList());
		assertEquals(List.of("PRES", "TEMP", "PSAL"), List.copyOf(reader.getParameterList().keySet()));
		MedatlasParameter temp = reader.getParameterList().get("TEMP");
		assertEquals("TEMPPR01", temp.getCodeP01());
		assertEquals("Temperature of the water body", temp.getNameP01());
		assertEquals("UPAA", temp.getUnitCode());
		assertEquals("Degrees Celsius", temp.getUnit());
		// The L22 instrument of the TEMP mapping line is kept under the local column name.
		assertEquals("TOOL0058", reader.getSdnOptions().getInstruments().get("TEMP"));

		Station st1 = reader.getCruise().getStationList().get(0);
		Station st2 = reader.getCruise().getStationList().get(1);
		assertEquals(MedatlasValidator.InputType.PROFILE, st1.getInputType());
		assertEquals("PRES", st1.getZReference().getCode());
		assertEquals("486", st2.getEdmoCode());
		// deprecated P01 term of station 2 replaced
		assertEquals("PSLTZZ01", st2.getParamFromP09("PSAL").getCodeP01());
		assertEquals(3, st1.getNbRecordsReal());
		assertEquals(2, st2.getNbRecordsReal());
		// ADDITIONAL INFORMATION, read with the layout resource
		assertEquals(1055680200000L, st1.getEDateTime());
		// N43 15.00 is 43 degrees and 15 minutes; 15/60 = 0.25, hence 43.25.
		assertEquals(43.25, st1.getELatitude(), 1e-9);
		assertEquals(2480, st1.getEDepth());
		assertEquals(-1.5, st1.getMagneticDeclination());
		// Only the free comment line comes back, followed by the platform line separator; the SDN,
		// additional information and reference lines are not part of it.
		assertEquals("CTD lowered at 12:00" + System.lineSeparator(), st1.getComment());
		// Only the ship reference of station 1 is held as an XLink reference.
		assertEquals(1, st1.getSdnXLinkReferences().size());

		// A station without the global flag, whose parameters are date, time and TEMP columns, is
		// read as a time series; its comment carries no SDN lines.
		String series = String.join("\n", CRUISE,
				station(1, 2, List.of(TIME_PARAMS, TEMP), false, "*no SDN metadata",
						"2003 06 15 120000 13.456 11111", "9999 99 99 999999 99.999 99999"));
		reader = new MetadataReader(write("series.med", series), null, true);
		assertEquals(MedatlasValidator.InputType.TIMESERIES, reader.getInputType());
		// without LOCAL_CDI_ID: reference, station number and data type
		assertEquals(List.of("FI35200306008_1_H10"), reader.getInputFileCdiIdList());

		// Adding LATX and LONX columns to the same layout makes the reader see a trajectory.
		String trajectory = String.join("\n", CRUISE,
				station(1, 2, List.of(TIME_PARAMS, param("LATX", "LATITUDE", "degree", "99.9999"),
						param("LONX", "LONGITUDE", "degree", "999.9999"), TEMP), false, "*",
						"2003 06 15 120000 43.2500   5.5000 13.456 1111111",
						"9999 99 99 999999 99.9999 999.9999 99.999 9999999"));
		reader = new MetadataReader(write("trajectory.med", trajectory), null, true);
		assertEquals(MedatlasValidator.InputType.TRAJECTORY, reader.getInputType());
	}

	@Test
	void recordLinesMustMatchTheDataLines() throws Exception {
		// a data line fewer: the default line comes before RECORD LINES is reached
		MedatlasReaderException e = assertThrows(MedatlasReaderException.class,
				() -> read(PROFILE.replace("  10.0 13.400 38.125 111\n", ""), true));
		// Station 1 declares three records; without its second data line, the default line is only
		// the second line read, so the reader reports the declared count.
		assertTrue(e.getMessage().contains("RECORD LINES is 3"), e.getMessage());
		// no default line at the end: counted at the end of the file
		e = assertThrows(MedatlasReaderException.class,
				() -> read(PROFILE.replace("   2.0 14.000 38.000 111\n-999.9 99.999 99.999 999", "   2.0 14.000 38.000 111"),
						true));
		// Here the reader gives the file-level message about stations rather than a record count.
		assertTrue(e.getMessage().startsWith("At least one station"), e.getMessage());
	}

	@Test
	void valueFlaggedMissingMustBeTheDefault() {
		MedatlasReaderException e = assertThrows(MedatlasReaderException.class,
				() -> read(PROFILE.replace("13.400 38.125 111", "13.400 38.125 191"), true));
		// The middle flag belongs to TEMP; 9 on a line whose values are not the defaults makes the
		// reader list a file error.
		assertTrue(e.getMessage().startsWith("There are some errors in file"), e.getMessage());
	}

	@Test
	void unknownTermsAreBodcTermErrors() {
		// Renames the PSAL parameter and its mapping subject to ZZZZ in both stations, so the
		// column maps to no known term.
		String text = PROFILE.replace(PSAL, PSAL.replace("*PSAL", "*ZZZZ")).replace("LOCAL:PSAL", "LOCAL:ZZZZ");
		MedatlasReaderException e = assertThrows(MedatlasReaderException.class, () -> read(text, true));
		assertEquals("There are some errors on BODC terms.", e.getMessage());
		// the ship of an SDN reference must be the ship of the cruise header
		e = assertThrows(MedatlasReaderException.class, () -> read(PROFILE.replace("/35HT/", "/06AQ/"), true));
		assertEquals("There are some errors on BODC terms.", e.getMessage());
	}

	@Test
	void mappingMustHaveOneLinePerParameter() {
		// lenient, so that the missing mapping is what is reported
		String text = PROFILE.replace(mapping("PSAL", "PSLTZZ01", "UUUU", "") + "\n", "");
		MedatlasReaderException e = assertThrows(MedatlasReaderException.class, () -> read(text, false));
		assertTrue(e.getMessage().startsWith("There are some errors in file"), e.getMessage());
		// short mapping before the LOCAL_CDI_ID: the mapping error itself is reported
		String late = PROFILE.replace("*LOCAL_CDI_ID=ST1\n*EDMO_CODE=486\n", "")
				.replace(mapping("PSAL", "PSLTZZ01", "UUUU", ""), "*LOCAL_CDI_ID=ST1");
		// Station 1 loses its EDMO_CODE, and its LOCAL_CDI_ID now follows only two mapping lines;
		// station 2 is unchanged.
		e = assertThrows(MedatlasReaderException.class, () -> read(late, false));
		assertTrue(e.getMessage().startsWith("There are some errors in file"), e.getMessage());
	}

	@Test
	void headerFormatErrorsThrowOnlyInStrictMode() throws Exception {
		// Dropping the first character removes the leading star of the cruise line.
		MedatlasReaderException e = assertThrows(MedatlasReaderException.class, () -> read(PROFILE.substring(1), true));
		assertEquals("MedATLAS first line must start with '*'", e.getMessage());

		// replaceFirst hits the DATE on station 1's header line, which comes before the EDATE of
		// its additional information, and sets a day its month does not have.
		String badDate = PROFILE.replaceFirst("DATE=15062003", "DATE=31062003");
		e = assertThrows(MedatlasReaderException.class, () -> read(badDate, true));
		assertTrue(e.getMessage().contains("invalid date 31062003"), e.getMessage());
		// In lenient mode the same fault is not thrown, and both stations are still read.
		assertEquals(2, read(badDate, false).getCruise().getStationList().size());
	}

	private static MetadataReader read(String text, boolean strict) throws Exception {
		return new MetadataReader(write("fault.med", text), null, strict);
	}

	private static String write(String name, String text) throws Exception {
		// Writes the text with a final newline and returns the file path as a string.
		return Files.writeString(dir.resolve(name), text + "\n").toString();
	}

	static String param(String code, String name, String unit, String defaultValue) {
		// E.g. param("TEMP", ...) gives *TEMP padded to 4 characters, the name padded to 30 and
		// the unit to 26, followed directly by def.= and the default.
		return String.format("*%-4s %-30s %-26sdef.=%s", code, name, unit, defaultValue);
	}

	static String mapping(String p09, String p01, String p06, String more) {
		// The more argument goes right after the units element, e.g. an instrument element.
		return "*<subject>SDN:LOCAL:" + p09 + "</subject><object>SDN:P01::" + p01 + "</object><units>SDN:P06::"
				+ p06 + "</units>" + more;
	}

	/** LOCAL_CDI_ID, EDMO_CODE and the mapping of PRES, TEMP and PSAL. */
	static String sdn(String cdi, String psalP01) {
		// The PSAL mapping always uses unit UUUU, while its P01 code varies by station.
		return String.join("\n", "*LOCAL_CDI_ID=" + cdi, "*EDMO_CODE=486", "*SDN_parameter_mapping",
				mapping("PRES", "PRESPR01", "UPDB", ""),
				mapping("TEMP", "TEMPPR01", "UPAA", "<instrument>SDN:L22::TOOL0058</instrument>"),
				mapping("PSAL", psalP01, "UUUU", ""));
	}

	static String station(int number, int records, List<String> params, boolean global, String comment,
			String... data) {
		// NB PARAMETERS counts parameter lines, not list entries, so TIME_PARAMS counts four and
		// TIME_PARAMS with TEMP gives 05; the station number is zero-padded to five digits after
		// the cruise reference.
		List<String> lines = new ArrayList<>(List.of(String.format("*FI35200306008%05d Data Type=H10", number),
				"*DATE=15062003 TIME=1200 LAT=N43 12.30 LON=E005 30.00 DEPTH=  2500 QC=1111",
				String.format("*NB PARAMETERS=%02d RECORD LINES=%05d", String.join("\n", params).split("\n").length,
						records)));
		lines.addAll(params);
		if (global) {
			// global adds the quality flag line, which these tests use only for profile stations.
			lines.add("*GLOBAL PROFILE QUALITY FLAG=1");
		}
		// Fixed history and comment block: the comment argument goes right after *COMMENT, and the
		// data lines follow the closing star.
		lines.addAll(List.of("*DC HISTORY=CTD SBE 911", "*", "*DM HISTORY=checked", "*", "*COMMENT", comment,
				"*SURFACE SAMPLES=", "*"));
		lines.addAll(List.of(data));
		return String.join("\n", lines);
	}
}
