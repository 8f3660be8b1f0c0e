/*
 * Builds an HF radar netCDF fixture, radial or total, lets each case alter it in one place, writes
 * it and opens it with CFReader. It then asserts the detected format, the dimension layout, the
 * validator's error and warning state, and the messages gathered while the reader was built. A
 * valid file must give no messages at all, and each fault must give exactly the messages it is
 * meant to cause. EGO glider fixtures are opened directly, to check that version 1.2 is recognised
 * and that version 1.1 makes the constructor throw.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import static fr.lorlerex.seadatanet.cfpoint.NcFixtures.dir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import fr.lorlerex.seadatanet.cfpoint.NcFixtures;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.HFRADAR_DIMENSIONS_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel.HFRADAR_FORMAT;
import fr.lorlerex.seadatanet.cfpoint.input.validation.EGOGliderValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.HFRadarValidator;

/**
 * Checking HF radar radial and total files; recognising an EGO glider file.
 */
@ExtendWith(NcFixtures.Resources.class)
class HFRadarAndEgoTest {

	/**
	 * The fault runs on the fixture before it is written, so a case changes only what it names; an
	 * empty lambda gives the valid file. The reader comes back through the one-element array
	 * because the lambda given to NcFixtures.problems may only assign to an effectively final
	 * local. The returned list is what that call gathered while the constructor ran.
	 */
	private static List<String> check(boolean radial, String name, Consumer<NcFixtures> fault, CFReader[] reader) throws Exception {
		NcFixtures file = NcFixtures.hfRadar(radial);
		fault.accept(file);
		Path path = file.write(dir.resolve(name + ".nc"));
		return NcFixtures.problems(() -> reader[0] = new CFReader(path.toString()));
	}

	@Test
	void radialAndTotalFilesAreChecked() throws Exception {
		CFReader[] reader = new CFReader[1];
		assertEquals(List.of(), check(true, "radial", f -> { }, reader));
		assertInstanceOf(HFRadarValidator.class, reader[0].getValidator());
		assertEquals(HFRADAR_FORMAT.HFRADAR_RADIAL, reader[0].getModel().getHfradarFormat());
		assertEquals(HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE, reader[0].getModel().getHfradarDimensionsFormat());
		// A radial file is told apart by its HF radar format and dimension layout, not by a CF
		// feature type, which stays null in the model.
		assertNull(reader[0].getModel().getFeature_type());
		assertEquals(List.of("HFR-TEST_2024"), reader[0].getInputFileCdiIdList());

		assertEquals(List.of(), check(false, "total", f -> { }, reader));
		assertEquals(HFRADAR_FORMAT.HFRADAR_TOTAL, reader[0].getModel().getHfradarFormat());
		assertEquals(HFRADAR_DIMENSIONS_FORMAT.HFRADAR_LATLON, reader[0].getModel().getHfradarDimensionsFormat());
		assertFalse(reader[0].getValidator().hasErrors() || reader[0].getValidator().hasWarnings());
	}

	@Test
	void hfRadarFaults() throws Exception {
		CFReader[] reader = new CFReader[1];
		// a QC variable of the format missing, or with another long_name
		List<String> problems = check(true, "noAvrb", f -> f.vars.remove("AVRB_QC"), reader);
		assertTrue(reader[0].getValidator().hasErrors());
		// allMatch proves that the missing variable causes no other message, not just that one
		// message names it.
		assertTrue(problems.stream().allMatch(p -> p.contains("AVRB_QC")), problems.toString());
		problems = check(false, "qcName", f -> f.vars.get("GDOP_QC").atts.put("long_name", "GDOP flags"), reader);
		assertEquals(1, problems.size(), problems.toString());
		assertTrue(problems.get(0).contains("Expected value: 'GDOP Threshold Quality Flags'"), problems.get(0));
		// mandatory and recommended conventions
		check(false, "noSdn", f -> f.globals.put("Conventions", "CF-1.6, OceanSITES Manual 1.2, INSPIRE"), reader);
		assertTrue(reader[0].getValidator().hasErrors());
		problems = check(false, "noInspire", f -> f.globals.put("Conventions", "CF-1.6, OceanSITES Manual 1.2, SeaDataNet_1.0"), reader);
		assertEquals("WARN [global attributes] Global attribute 'Conventions' does not contain : INSPIRE", String.join("|", problems));
		assertFalse(reader[0].getValidator().hasErrors());
		// value/flag consistency on a grid variable with one QC variable
		problems = check(false, "gridFlag", f -> {
			// EWCT is tied to QCflag, whose values are then set so that they disagree with EWCT's
			// data, giving exactly one inconsistency message.
			f.vars.get("EWCT").atts.put("ancillary_variables", "QCflag");
			f.vars.get("QCflag").values = "1911";
		}, reader);
		assertEquals(1, problems.size(), problems.toString());
		assertTrue(problems.get(0).contains("value/flag inconsistency"), problems.get(0));
		// radial attributes may be empty in a total file only
		check(false, "totalNoCalibration", f -> f.globals.put("calibration_link", ""), reader);
		assertFalse(reader[0].getValidator().hasErrors());
		// The same empty calibration_link passes in a total file but is an error in a radial one.
		check(true, "radialNoCalibration", f -> f.globals.put("calibration_link", ""), reader);
		assertTrue(reader[0].getValidator().hasErrors());
	}

	@Test
	void egoGliderFromVersion12() throws Exception {
		// Detection depends on the version given to the fixture: 1.2 selects EGOGliderValidator,
		// while 1.1 is not recognised at all, so the constructor throws a generic message instead
		// of reporting errors.
		CFReader reader = new CFReader(NcFixtures.egoGlider("1.2").write(dir.resolve("ego12.nc")).toString());
		assertInstanceOf(EGOGliderValidator.class, reader.getValidator());
		assertEquals(CFModel.NETCDF_FORMAT.EGOGlider, reader.detectInputFormat());
		// not validated: no model
		assertNull(reader.getModel());
		assertFalse(reader.getValidator().hasErrors());

		Path older = NcFixtures.egoGlider("1.1").write(dir.resolve("ego11.nc"));
		CFPointException e = assertThrows(CFPointException.class, () -> new CFReader(older.toString()));
		assertEquals("Unrecognized netCDF format", e.getMessage());
	}
}
