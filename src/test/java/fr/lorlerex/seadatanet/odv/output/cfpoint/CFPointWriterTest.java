/*
 * Writes ODV SeaDataNet files, checks them with OdvReader, converts all their stations with
 * CFPointWriter and reopens the result with CFReader. That reader must report no error and no
 * remark beyond missing standard names or unit translations. The tests then read variables
 * straight from the netCDF file to check values, fills, string lengths, dimensions and links.
 * Finally they print the result back to ODV and compare the data rows with the input.
 */
package fr.lorlerex.seadatanet.odv.output.cfpoint;

import static fr.lorlerex.seadatanet.cfpoint.NcFixtures.dir;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorlerex.seadatanet.cfpoint.NcFixtures;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import ucar.ma2.ArrayChar;
import ucar.nc2.Variable;

/**
 * An ODV SeaDataNet file converted to CF-point by CFPointWriter, the result checked by CFReader.
 * ODV rows are written with '|' for the tabs.
 */
@ExtendWith(NcFixtures.Resources.class)
class CFPointWriterTest {
	/**
	 * One mapping line; the three %s take the local name, the P01 code and the P06 code.
	 */
	private static final String MAP = "//<subject>SDN:LOCAL:%s</subject><object>SDN:P01::%s</object><units>SDN:P06::%s</units>\n";
	private static final String METADATA = "Cruise|Station|Type|YYYY-MM-DDThh:mm:ss.sss|Longitude [degrees_east]|Latitude [degrees_north]|LOCAL_CDI_ID|EDMO_code|Bot. Depth [m]";
	private static final String NEXT = "|||||||||";

	private static String mapping(String... subjectObjectUnit) {
		StringBuilder text = new StringBuilder("//SDN_parameter_mapping\n");
		// Arguments come in triples of name, P01 code and P06 code; a count that is not a multiple
		// of three makes i + 1 or i + 2 run past the end.
		for (int i = 0; i < subjectObjectUnit.length; i += 3) {
			text.append(String.format(MAP, subjectObjectUnit[i], subjectObjectUnit[i + 1], subjectObjectUnit[i + 2]));
		}
		return text.append("//\n").toString();
	}

	/**
	 * Writes the ODV file, reads it, converts all its stations and checks the result.
	 */
	private static CFReader convert(String name, String unitsFile, String header, String columns, String... rows)
			throws Exception {
		StringBuilder text = new StringBuilder(header).append(METADATA).append(columns).append('\n');
		for (String row : rows) {
			text.append(row).append('\n');
		}
		Path odv = dir.resolve(name + ".txt");
		Files.writeString(odv, text.toString().replace('|', '\t'), StandardCharsets.ISO_8859_1);
		OdvReader[] reader = new OdvReader[1];
		// The ODV file must validate cleanly first, so that the conversion below starts from a
		// reader without errors.
		List<String> messages = NcFixtures.problems(() -> reader[0] = new OdvReader(odv.toString(), Format.ODV_SDN));
		assertFalse(reader[0].getValidator().hasErrors(), messages.toString());
		List<Station> stations = new ArrayList<Station>();
		// All stations of all cruises go to one write call, so the netCDF file holds every station
		// of the input.
		for (Cruise cruise : reader[0].getModel().getCruises().values()) {
			stations.addAll(cruise.getStations());
		}
		String out = dir.resolve(name + ".nc").toString();
		CFReader[] cf = new CFReader[1];
		// Writing and reopening share one problems call, so messages from both the writer and the
		// checking reader are gathered; unitsFile may be null, as in most tests.
		messages = NcFixtures.problems(() -> {
			new CFPointWriter(reader[0], out, "test", "1.0", unitsFile).write(stations);
			return cf[0] = new CFReader(out);
		});
		assertFalse(cf[0].getValidator().hasErrors(), messages.toString());
		// the only remark left is the CF standard_name, which an ODV file does not give
		assertTrue(messages.stream().allMatch(m -> m.contains("standard_name") || m.contains("No units translation")),
				messages.toString());
		return cf[0];
	}

	/**
	 * Reads a whole variable. Text variables are char arrays turned into one String per instance
	 * or record; others come back as a one-dimensional Java array such as double[], float[], int[]
	 * or byte[], cast by the caller.
	 */
	private static Object read(CFReader cf, String variable) throws Exception {
		Variable var = cf.getInputFile().findVariable(variable);
		assertNotNull(var, variable);
		if (var.getDataType().isString()) {
			List<String> texts = new ArrayList<String>();
			for (Object text : (Object[]) ((ArrayChar) var.read()).make1DStringArray().copyTo1DJavaArray()) {
				texts.add((String) text);
			}
			return texts;
		}
		return var.read().copyTo1DJavaArray();
	}

	/**
	 * The data rows of an ODV file, with '|' for the tabs.
	 */
	private static String dataRows(Path odv) throws Exception {
		// Drops every // line and then the column header line, the first one left, and turns tabs
		// back into '|' so the rows compare with the test's input.
		return Files.readAllLines(odv, StandardCharsets.ISO_8859_1).stream().filter(l -> !l.startsWith("//")).skip(1)
				.map(l -> l.replace('\t', '|')).collect(Collectors.joining("\n"));
	}

	@Test
	void convertsProfileFileThatChecksAndConvertsBack() throws Exception {
		String header = "//a comment\n"
				+ "//<sdn_reference xlink:href=\"https://csr.seadatanet.org/report/20060001\" xlink:role=\"isObservedBy\" xlink:type=\"SDN:L23::CSR\"/>\n"
				+ mapping("PRES", "PRESPR01", "UPDB", "TEMP", "TEMPPR01", "UPAA");
		// S1 has three rows, its second with an empty temperature flagged 9; S2 has one row and no
		// bottom depth.
		String[] rows = { "C1|S1|*|2020-01-02T03:04:05.000|-4.5|48.25|CDI1|486|120.5|1.0|1|12.5|1", NEXT + "2.0|1||9",
				NEXT + "3.0|1|12.25|3", "C1|S2|*|2020-01-03T03:04:05.000|-4.75|48.5|CDI2|1051||1.0|1|11.5|1" };
		CFReader cf = convert("profile", null, header, "|PRES [Decibars]|QV:SEADATANET|TEMP [Degrees Celsius]|QV:SEADATANET", rows);

		assertEquals("profile", cf.getInputFile().findGlobalAttribute("featureType").getStringValue());
		assertEquals(List.of("CDI1", "CDI2"), cf.getInputFileCdiIdList());
		assertEquals(List.of("C1", "C1"), read(cf, "SDN_CRUISE"));
		assertEquals(List.of("S1", "S2"), read(cf, "SDN_STATION"));
		assertArrayEquals(new int[] { 486, 1051 }, (int[]) read(cf, "SDN_EDMO_CODE"));
		// TIME holds one value per station here: the station time converted from epoch
		// milliseconds with the same DateTools call.
		assertArrayEquals(new double[] { DateTools.longUTCToJulianChronological(1577934245000L),
				DateTools.longUTCToJulianChronological(1578020645000L) }, (double[]) read(cf, "TIME"));
		assertArrayEquals(new double[] { -4.5, -4.75 }, (double[]) read(cf, "LONGITUDE"));
		// The empty bottom depth of S2 is written as -999.
		assertArrayEquals(new float[] { 120.5f, -999f }, (float[]) read(cf, "SDN_BOT_DEPTH"));
		// Data are laid out as 2 stations × 3 rows, the most any station has. S2's one row is
		// followed by two 99999 fills, and the empty temperature cell of S1 is 99999 too.
		assertArrayEquals(new double[] { 1, 2, 3, 1, 99999, 99999 }, (double[]) read(cf, "PRES"));
		assertArrayEquals(new double[] { 12.5, 99999, 12.25, 11.5, 99999, 99999 }, (double[]) read(cf, "TEMPPR01"));
		// UPAA becomes degC when no units file is given.
		assertEquals("degC", cf.getInputFile().findVariable("TEMPPR01").findAttribute("units").getStringValue());
		// The first four flags are S1's 1, 9 and 3, then S2's first row, 1.
		assertArrayEquals("1931".getBytes(), Arrays.copyOf((byte[]) read(cf, "TEMPPR01_SEADATANET_QC"), 4));
		// per station: the file's CSR reference, then the CDI reference added for the station
		@SuppressWarnings("unchecked")
		List<String> links = (List<String>) read(cf, "SDN_XLINK");
		// Two links per station, four in all.
		assertEquals(4, links.size());
		assertTrue(links.get(0).contains("report/20060001") && links.get(2).contains("report/20060001"), links.toString());
		assertEquals("<sdn_reference xlink:href=\"https://cdi.seadatanet.org/report/edmo/486/CDI1\" xlink:role=\"isDescribedBy\""
				+ " xlink:type=\"SDN:L23::CDI\"/>", links.get(1));
		assertTrue(links.get(3).contains("edmo/1051/CDI2"), links.get(3));

		Path back = dir.resolve("back.txt");
		cf.print(null, back.toString(), "test", "1.0", null, Format.ODV_SDN);
		// Printing back must give exactly the input rows, including empty cells and values such as
		// 12.25 and 120.5, so fills do not reappear as data.
		assertEquals(String.join("\n", rows), dataRows(back));
	}

	/**
	 * The time series has one station whose time column advances at fixed depth, with an empty
	 * flagged temperature last. The trajectory has three one-row stations sharing CDI1, the last
	 * with no bottom depth. Each case also names the cf_role expected on SDN_LOCAL_CDI_ID.
	 */
	static Stream<Arguments> featureTypes() {
		String header = mapping("time_ISO8601", "DTUT8601", "TISO", "DEPTH", "ADEPZZ01", "ULAA", "TEMP", "TEMPPR01", "UPAA");
		String[] timeSeries = { "C1|S1|*|2020-01-02T00:00:00.000|-4.5|48.25|CDI1|486||2020-01-02T00:00:00.000|1|5.0|1|12.5|1",
				NEXT + "2020-01-02T01:00:00.000|1|5.0|1||9", NEXT + "2020-01-02T02:00:00.000|1|5.0|1|12.25|1" };
		String[] trajectory = { "C1|0|*|2020-01-02T00:00:00.000|-4.5|48.25|CDI1|486|100.5|5.0|1|12.5|1",
				"C1|1|*|2020-01-02T01:00:00.000|-4.75|48.5|CDI1|486|110.5|5.0|1|12.25|1",
				"C1|2|*|2020-01-02T02:00:00.000|-5.0|48.75|CDI1|486||5.0|1||9" };
		return Stream.of(Arguments.of("timeSeries", header,
				"|time_ISO8601 [YYYY-MM-DDThh:mm:ss.sss]|QV:SEADATANET|DEPTH [Metres]|QV:SEADATANET|TEMP [Degrees Celsius]|QV:SEADATANET",
				timeSeries, "timeseries_id"),
				Arguments.of("trajectory", mapping("DEPTH", "ADEPZZ01", "ULAA", "TEMP", "TEMPPR01", "UPAA"),
						"|DEPTH [Metres]|QV:SEADATANET|TEMP [Degrees Celsius]|QV:SEADATANET", trajectory, "trajectory_id"));
	}

	@ParameterizedTest
	@MethodSource("featureTypes")
	void convertsTimeSeriesAndTrajectory(String featureType, String header, String columns, String[] rows, String cfRole)
			throws Exception {
		CFReader cf = convert(featureType, null, header, columns, rows);

		assertEquals(featureType, cf.getInputFile().findGlobalAttribute("featureType").getStringValue());
		assertEquals(cfRole, cf.getInputFile().findVariable("SDN_LOCAL_CDI_ID").findAttribute("cf_role").getStringValue());
		// time, and for a trajectory position and bottom depth, are given per record
		assertEquals("INSTANCE MAXT", cf.getInputFile().findVariable("TIME").getDimensionsString());
		// Rows one hour apart differ by 1/24 of a day in TIME, compared to within 1e-9.
		assertArrayEquals(new double[] { 2458851, 2458851 + 1 / 24.0, 2458851 + 2 / 24.0 }, (double[]) read(cf, "TIME"),
				1e-9);
		Path back = dir.resolve(featureType + ".back.txt");
		cf.print(null, back.toString(), "test", "1.0", null, Format.ODV_SDN);
		assertEquals(String.join("\n", rows), dataRows(back));
	}

	@Test
	void writesTextWithItsLongestLengthAndLeavesOutEmptyColumn() throws Exception {
		// PSAL is empty and flagged 9 on every row, so no PSLTZZ01 variable is written;
		// SAMPLE_TIME is a text column mapped to DTUT8601.
		String header = mapping("PRES", "PRESPR01", "UPDB", "PSAL", "PSLTZZ01", "UUUU", "SAMPLE_TIME", "DTUT8601", "TISO");
		String columns = "|PRES [Decibars]|QV:SEADATANET|PSAL [Dimensionless]|QV:SEADATANET|SAMPLE_TIME:INDEXED_TEXT|QV:SEADATANET";
		Path units = dir.resolve("units.txt");
		// A '#' line, then one P06 label and its units separated by a tab; this maps Decibars to
		// decibar for PRES.
		Files.writeString(units, "# P06 label, tab, units\nDecibars\tdecibar\n");
		// the longest text is in the first station, so it is not the last one's length that counts
		CFReader cf = convert("text", units.toString(), header, columns,
				"C1|S1|*|2020-01-02T03:04:05.000|-4.5|48.25|CDI1|486||1.0|1||9|2020-01-02T03:04:05.123|1",
				NEXT + "2.0|1||9||9", "C1|S2|*|2020-01-03T03:04:05.000|-4.75|48.5|CDI2|486||1.0|1||9|2020-01-03|1");

		assertEquals("decibar", cf.getInputFile().findVariable("PRES").findAttribute("units").getStringValue());
		assertNull(cf.getInputFile().findVariable("PSLTZZ01"));
		assertNull(cf.getInputFile().findVariable("PSLTZZ01_SEADATANET_QC"));
		Variable text = cf.getInputFile().findVariable("DTUT8601");
		// 23 is the length of the first station's value with milliseconds, longer than the 10
		// characters of the last station's date-only value.
		assertEquals(23, text.getDimension(2).getLength());
		// Four entries for 2 stations × 2 rows: the empty second row of S1 and the padding row of
		// S2 come back as empty strings.
		assertEquals(List.of("2020-01-02T03:04:05.123", "", "2020-01-03", ""), read(cf, "DTUT8601"));
		// Flags 1 and 9 per station: the padding row of S2 also gets 9.
		assertArrayEquals("1919".getBytes(), (byte[]) read(cf, "DTUT8601_SEADATANET_QC"));
	}

	@Test
	void metadataTextAsLongAsTheDefaultDataStringConverts() throws Exception {
		// with no text column, the 40 characters string dimension is named like the metadata one
		String station = "S".repeat(40);
		CFReader cf = convert("long", null, mapping("PRES", "PRESPR01", "UPDB"), "|PRES [Decibars]|QV:SEADATANET",
				"C1|" + station + "|*|2020-01-02T03:04:05.000|-4.5|48.25|CDI1|486||1.0|1");
		assertEquals(List.of(station), read(cf, "SDN_STATION"));
	}
}
