package fr.lorlerex.seadatanet.cfpoint.output;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.lorlerex.seadatanet.cfpoint.NcFixtures;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import ucar.ma2.ArrayChar;
import ucar.nc2.NetcdfFile;

/**
 * J7: converting a CF-point file to a corrected CF-point file.
 */
class CFWriterTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// a local C17 list in which the ship code of the file is deprecated
		Path c17 = Files.createDirectories(dir.resolve("resources/BODCVocabularies")).resolve("C17.txt");
		Files.writeString(c17, "35HT\tThalassa\t\t\n35HX\tThalassa old\t35HT\t\n");
		NcFixtures.setUpResources(dir.resolve("resources"));
	}

	@AfterAll
	static void tearDown() {
		NcFixtures.tearDownResources();
	}

	/**
	 * A profile file with the faults conversion fixes: featureType case, a deprecated P01 term, a
	 * deprecated ship code, no date_update, no SDN_XLINK.
	 */
	private static String faultyFile() throws Exception {
		NcFixtures file = NcFixtures.cfPoint("profile");
		file.globals.put("featureType", "PROFILE");
		file.vars.get("TEMPPR01").atts.put("sdn_parameter_urn", "SDN:P01::PSALPR01");
		file.vars.get("SDN_CRUISE").atts.putAll(Map.of("shipcode", "SDN:C17::35HX", "shipname", "Thalassa old"));
		file.globals.remove("date_update");
		file.vars.remove("SDN_XLINK");
		return file.write(dir.resolve("faulty.nc")).toString();
	}

	@Test
	void convertedFileChecksWithoutTheFixedFaults() throws Exception {
		CFReader input = new CFReader(faultyFile());
		assertTrue(input.getValidator().hasWarnings() && input.getValidator().hasDeprecated());
		String out = dir.resolve("fixed.nc").toString();
		List<CouplingRecord> records = input.print(null, out, "tests", "1.0", null, Format.CFPOINT);
		assertEquals(2, records.size());
		assertEquals(3, records.get(0).getModus());

		List<String> problems = NcFixtures.problems(() -> new CFReader(out));
		assertEquals(List.of(), problems);
		try (NetcdfFile nc = NetcdfFile.open(out)) {
			assertEquals("profile", nc.findGlobalAttribute("featureType").getStringValue());
			assertEquals("SDN:C17::35HT", nc.findVariable("SDN_CRUISE").findAttribute("shipcode").getStringValue());
			assertEquals("SDN:P01::PSLTZZ01", nc.findVariable("TEMPPR01").findAttribute("sdn_parameter_urn").getStringValue());
			ArrayChar links = (ArrayChar) nc.findVariable("SDN_XLINK").read();
			assertEquals(String.format(NcFixtures.CDI_REF, 486, "CDI-A"), links.getString(links.getIndex().set(0, 0, 0)));
			assertEquals(String.format(NcFixtures.CDI_REF, 486, "CDI-B"), links.getString(links.getIndex().set(1, 0, 0)));
			assertArrayEquals(new double[] { 12.5, 12.1, 11.8, 13.0, NcFixtures.FILL, NcFixtures.FILL },
					(double[]) nc.findVariable("TEMPPR01").read().copyTo1DJavaArray());
		}
	}

	@Test
	void oneAskedStationIsWrittenAlone() throws Exception {
		String out = dir.resolve("one.nc").toString();
		List<CouplingRecord> records = new CFReader(faultyFile()).print(List.of("CDI-B"), out, "tests", "1.0", null, Format.CFPOINT);
		assertEquals(1, records.get(0).getModus());
		CFReader written = new CFReader(out);
		assertEquals(List.of("CDI-B"), written.getInputFileCdiIdList());
		assertFalse(written.getValidator().hasErrors());
		try (NetcdfFile nc = NetcdfFile.open(out)) {
			assertArrayEquals(new double[] { 13.0, NcFixtures.FILL, NcFixtures.FILL }, (double[]) nc.findVariable("TEMPPR01").read().copyTo1DJavaArray());
		}
	}
}
