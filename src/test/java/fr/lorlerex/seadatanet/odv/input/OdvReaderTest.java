/*
 * Writes small ODV SeaDataNet text files, opens them with OdvReader and checks what it builds.
 * This covers the parameters mapped from P01 and P06 codes, the detected data type (profile, time
 * series or trajectory), the cruises with their stations and record counts, and the errors
 * reported for faulty rows. It also rewinds the input to a station and reparses values as the
 * CF-point writer does, and reads back ODV files printed from CF-point fixtures. Files go to the
 * shared fixture directory.
 */
package fr.lorlerex.seadatanet.odv.input;

import static fr.lorlerex.seadatanet.cfpoint.NcFixtures.dir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorlerex.seadatanet.cfpoint.NcFixtures;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.input.validator.OdvSpecificValidatorClassic;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * An ODV SeaDataNet file read and checked by OdvReader (header, classic validator, cursor).
 * Rows are written with '|' for the tabs.
 */
@ExtendWith(NcFixtures.Resources.class)
class OdvReaderTest {
	private static final String PRES = "//<subject>SDN:LOCAL:PRES</subject><object>SDN:P01::PRESPR01</object><units>SDN:P06::UPDB</units>\n";
	private static final String TEMP = "//<subject>SDN:LOCAL:TEMP</subject><object>SDN:P01::TEMPPR01</object><units>SDN:P06::UPAA</units>\n";
	/**
	 * PROFILE is a complete mapping block for pressure and temperature, closed by a bare //;
	 * PROFILE_COLUMNS are the matching data and quality columns.
	 */
	private static final String PROFILE = "//SDN_parameter_mapping\n" + PRES + TEMP + "//\n";
	private static final String PROFILE_COLUMNS = "|PRES [Decibars]|QV:SEADATANET|TEMP [Degrees Celsius]|QV:SEADATANET";
	/**
	 * Nine empty metadata cells, so a row starting with NEXT continues the current station.
	 */
	private static final String NEXT = "|||||||||";

	/**
	 * The header comes first, then the fixed metadata column line extended by columns, then each
	 * row on its own line. '|' becomes a tab only at the end, so no value may contain '|'. A fresh
	 * temp file per call keeps cases apart, and the file is written in ISO-8859-1.
	 */
	private static OdvReader read(String header, String columns, String... rows) throws Exception {
		StringBuilder text = new StringBuilder(header).append(
				"Cruise|Station|Type|YYYY-MM-DDThh:mm:ss.sss|Longitude [degrees_east]|Latitude [degrees_north]|LOCAL_CDI_ID|EDMO_code|Bot. Depth [m]")
				.append(columns).append('\n');
		for (String row : rows) {
			text.append(row).append('\n');
		}
		Path file = Files.createTempFile(dir, "odv", ".txt");
		Files.writeString(file, text.toString().replace('|', '\t'), StandardCharsets.ISO_8859_1);
		return new OdvReader(file.toString(), Format.ODV_SDN);
	}

	@Test
	void readsProfileFileWithTwoStations() throws Exception {
		String header = "//a comment\n"
				+ "//<sdn_reference xlink:href=\"https://csr.seadatanet.org/report/2020001\" xlink:role=\"isObservedBy\" xlink:type=\"SDN:L23::CSR\"/>\n"
				+ "//SDN_parameter_mapping\n" + PRES + TEMP
				+ "//<subject>SDN:LOCAL:PSAL</subject><object>SDN:P01::PSALPR01</object><units>SDN:P06::UUUU</units>\n//\n";
		// Station S1 has three rows, the second with an empty PSAL cell flagged 9; S2 has two rows
		// and no bottom depth.
		OdvReader reader = read(header, PROFILE_COLUMNS + "|PSAL [Dimensionless]|QV:SEADATANET",
				"C1|S1|*|2020-01-02T03:04:05.000|-4.5|48.2|CDI1|486|120.0|1.0|1|12.5|1|35.1|1",
				NEXT + "2.0|1|12.4|1||9", NEXT + "3.0|1|12.3|2|35.0|1",
				"C1|S2|*|2020-01-03T03:04:05.000|-4.6|48.3|CDI2|1051||1.0|1|11.5|1|35.2|1", NEXT + "2.0|1|11.4|1|35.3|1");

		assertFalse(reader.getValidator().hasErrors());
		SdnModel model = reader.getModel();
		assertEquals(InputType.PROFILE, model.getInputType());
		// The comment line is kept without its // prefix.
		assertEquals("a comment", model.getComments());
		assertEquals(1, model.getSdnXLinkList().size());
		Parameter pres = model.getParameters().get(0);
		assertEquals("PRESPR01", pres.getUniqueName());
		assertEquals("UPDB", pres.getCodeP06());
		assertEquals("Decibars", pres.getLabelP06());
		assertTrue(pres.getLabelP01().startsWith("Pressure"));
		// Pressure is the vertical parameter of this profile file.
		assertEquals(pres, model.getzParameter());
		// PSALPR01 is deprecated in favour of PSLTZZ01
		assertEquals("PSLTZZ01", model.getParameters().get(2).getCodeP01());

		Cruise cruise = model.getCruises().get("C1");
		assertEquals(2, cruise.getStations().size());
		Station first = cruise.getStations().get(0);
		Station second = cruise.getStations().get(1);
		assertEquals("CDI1", first.getLocalCDIId());
		assertEquals(486, first.getEdmoCode());
		assertEquals(3, first.getNbRecord());
		assertEquals("CDI2", second.getLocalCDIId());
		assertEquals(1051, second.getEdmoCode());
		assertEquals(2, second.getNbRecord());
		// Start and end are the first and last station times: 1578020645000 − 1577934245000 =
		// 86400000 ms, one day.
		assertEquals(1577934245000L, cruise.getStartDate());
		assertEquals(1578020645000L, cruise.getEndDate());
		// Sorted because only the set of CDI ids is checked, not their order.
		assertEquals(List.of("CDI1", "CDI2"), reader.getValidator().getInputFileCdiIdList().stream().sorted().toList());

		// as the CF-point writer does: back to a station's first row after validation read to the end
		OdvSpecificValidatorClassic validator = (OdvSpecificValidatorClassic) reader.getValidator().getSpecifValidator();
		// getStartData gives the position of the station's first row. Validation has already read
		// past it, so without this call parseValues would read from the wrong place. Passing true
		// brings the metadata values too, so LOCAL_CDI_ID and Bot. Depth are present.
		reader.getInputFile().setFileToPosition(first.getStartData());
		Map<String, Value> values = validator.parseValues(model.getParameters(), model.getInputType(), true);
		assertEquals("CDI1", values.get("LOCAL_CDI_ID").getValue());
		assertEquals(120.0, values.get("Bot. Depth").getValue());
		assertEquals(1.0, values.get("PRESPR01").getValue());
		// Moves to the station's second row; parsed with false, it carries no metadata, hence the
		// null Longitude below.
		reader.getInputFile().getNextLine();
		values = validator.parseValues(model.getParameters(), model.getInputType(), false);
		// The empty PSAL cell gives a null value keyed by the replacing code, with its quality
		// flag kept as the byte '9'.
		assertNull(values.get("PSLTZZ01").getValue());
		assertEquals((byte) '9', values.get("PSLTZZ01").getQualityValue());
		assertNull(values.get("Longitude"));
	}

	@Test
	void detectsTimeSeriesAndTrajectory() throws Exception {
		String timeSeries = "//SDN_parameter_mapping\n"
				+ "//<subject>SDN:LOCAL:time_ISO8601</subject><object>SDN:P01::DTUT8601</object><units>SDN:P06::TISO</units>\n"
				+ "//<subject>SDN:LOCAL:DEPTH</subject><object>SDN:P01::ADEPZZ01</object><units>SDN:P06::ULAA</units>\n" + TEMP
				+ "//\n";
		// One station whose rows keep depth 5.0 while the time column advances is a time series,
		// with the depth as vertical parameter.
		OdvReader reader = read(timeSeries,
				"|time_ISO8601 [YYYY-MM-DDThh:mm:ss.sss]|QV:SEADATANET|DEPTH [Metres]|QV:SEADATANET|TEMP [Degrees Celsius]|QV:SEADATANET",
				"C1|S1|*|2020-01-02T00:00:00.000|-4.5|48.2|CDI1|486||2020-01-02T00:00:00.000|1|5.0|1|12.5|1",
				NEXT + "2020-01-02T01:00:00.000|1|5.0|1|12.4|1", NEXT + "2020-01-02T02:00:00.000|1|5.0|1|12.3|1");
		assertFalse(reader.getValidator().hasErrors());
		assertEquals(InputType.TIMESERIES, reader.getModel().getInputType());
		assertEquals("ADEPZZ01", reader.getModel().getzParameter().getCodeP01());
		// The end date comes from the last row's time column: the station time 1577923200000 plus
		// 2 × 3600000 ms gives 1577930400000.
		assertEquals(1577930400000L, reader.getModel().getCruises().get("C1").getEndDate());

		// Three stations named 0, 1 and 2 share CDI1, with one row each at changing positions.
		// They are read as a trajectory whose first station holds all three records.
		reader = read(PROFILE, PROFILE_COLUMNS, "C1|0|*|2020-01-02T00:00:00.000|-4.5|48.2|CDI1|486||5.0|1|12.5|1",
				"C1|1|*|2020-01-02T01:00:00.000|-4.6|48.3|CDI1|486||5.0|1|12.4|1",
				"C1|2|*|2020-01-02T02:00:00.000|-4.7|48.4|CDI1|486||5.0|1|12.3|1");
		assertFalse(reader.getValidator().hasErrors());
		assertEquals(InputType.TRAJECTORY, reader.getModel().getInputType());
		assertEquals(3, reader.getModel().getCruises().get("C1").getStations().get(0).getNbRecord());

		// a one-row station keeps the type detected before it
		reader = read(PROFILE, PROFILE_COLUMNS, "C1|0|*|2020-01-02T00:00:00.000|-4.5|48.2|CDI1|486||5.0|1|12.5|1",
				"C1|1|*|2020-01-02T01:00:00.000|-4.6|48.3|CDI1|486||5.0|1|12.4|1",
				"C1|2|*|2020-01-02T02:00:00.000|-4.7|48.4|CDI2|486||5.0|1|12.3|1",
				"C1|3|*|2020-01-02T03:00:00.000|-4.8|48.5|CDI3|486||5.0|1|12.2|1",
				"C1|4|*|2020-01-02T04:00:00.000|-4.9|48.6|CDI3|486||5.0|1|12.1|1");
		// Here CDI2 has a single row between two-row stations, and the type stays trajectory.
		assertFalse(reader.getValidator().hasErrors());
		assertEquals(InputType.TRAJECTORY, reader.getModel().getInputType());
	}

	static Stream<Arguments> faults() {
		String first = "C1|S1|*|2020-01-02T03:04:05.000|-4.5|48.2|CDI1|486||1.0|1|12.5|1";
		String second = "C1|S2|*|2020-01-03T03:04:05.000|-4.5|48.2|CDI2|486||";
		return Stream.of(Arguments.of(PROFILE, "|S1|*|2020-01-02T03:04:05.000|-4.5|48.2|CDI1|486||1.0|1|12.5|1", "",
				"Column Cruise can not be empty"),
				Arguments.of(PROFILE, "C1|S1|*|2020-01-02T03:04:05.000|-4.5|48.2||486||1.0|1|12.5|1", "",
						"Column LOCAL_CDI_ID can not be empty"),
				Arguments.of("//SDN_parameter_mapping\n" + TEMP + "//\n", first.replace("|1.0|1", ""), "",
						"term  in following: ADEPZZ01,PRESPR01,AHSFZZ01,COREDIST,  is mandatory"),
				Arguments.of(PROFILE, first, NEXT + "2.0|1|12.4|1\n" + second + "1.0|1|12.5|1\n"
						+ "C1|S2|*|2020-01-03T03:04:05.000|-4.6|48.2|CDI2|486||2.0|1|12.5|1", "changes at line 9"),
				Arguments.of(PROFILE, first, second + "|9|12.5|1\n" + NEXT + "|9|12.4|1",
						"Column PRESPR01 (primary variable) can not be empty : station CDI2"),
				// the empty primary column is in a cruise other than the last one
				Arguments.of(PROFILE, second.replace("C1", "C0") + "|9|12.5|1", first,
						"Column PRESPR01 (primary variable) can not be empty : station CDI2"),
				Arguments.of(PROFILE, first, NEXT + "2.0|1|n/a|1", "Error while parsing the data row at line 7."),
				Arguments.of(PROFILE, first.replace("2020-01-02", "2011-02-30"), "", "Error while parsing the data row at line 6."));
	}

	@ParameterizedTest
	@MethodSource("faults")
	void reportsFaults(String header, String firstRow, String otherRows, String message) throws Exception {
		// Only a PROFILE header maps PRES and TEMP; the other header maps just TEMP, so only that
		// column follows the metadata.
		String columns = header.equals(PROFILE) ? PROFILE_COLUMNS : "|TEMP [Degrees Celsius]|QV:SEADATANET";
		OdvReader[] reader = new OdvReader[1];
		// The reader is built inside NcFixtures.problems so that messages are gathered during
		// parsing; the array lets the lambda hand the reader out.
		List<String> problems = NcFixtures.problems(() -> reader[0] = read(header, columns, firstRow, otherRows));
		assertTrue(reader[0].getValidator().hasErrors());
		// anyMatch, not allMatch: a fault may bring further messages, but one of them must be an
		// ERROR holding the expected text.
		assertTrue(problems.stream().anyMatch(e -> e.startsWith("ERROR") && e.contains(message)), problems.toString());
	}

	@Test
	void readsBackFilesWrittenFromCfPoint() throws Exception {
		for (String featureType : List.of("profile", "timeSeries")) {
			Path odv = dir.resolve(featureType + ".txt");
			// CFReader.print turns each CF-point fixture into an ODV file, which OdvReader must
			// then accept without errors. The profile fixture's second station yields 2 records,
			// the time series one yields 3.
			new CFReader(NcFixtures.cfPoint(featureType).write(dir.resolve(featureType + ".nc")).toString()).print(null,
					odv.toString(), "soft", "1.0", null, Format.ODV_SDN);
			OdvReader reader = new OdvReader(odv.toString(), Format.ODV_SDN);
			assertFalse(reader.getValidator().hasErrors());
			assertEquals(featureType.equals("profile") ? InputType.PROFILE : InputType.TIMESERIES, reader.getModel().getInputType());
			List<Station> stations = reader.getModel().getCruises().get("CRUISE-1").getStations();
			assertEquals(List.of("CDI-A", "CDI-B"), stations.stream().map(Station::getLocalCDIId).toList());
			assertEquals(List.of(3, featureType.equals("profile") ? 2 : 3), stations.stream().map(Station::getNbRecord).toList());
			assertEquals(4, reader.getModel().getSdnXLinkList().size());
		}
	}
}
