/*
 * Checks that reading a CF-point profile file with CFReader raises exactly the expected outcome.
 * Each case builds the valid profile fixture, lets a lambda edit it and writes it under the
 * class's temporary directory. It then constructs the reader inside NcFixtures.problems, so the
 * warnings and errors it logs are captured. The reader is handed out through a one-element array
 * because a lambda cannot assign a local variable.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import static fr.lorlerex.seadatanet.cfpoint.NcFixtures.dir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import fr.lorlerex.seadatanet.cfpoint.NcFixtures;
import fr.lorlerex.seadatanet.cfpoint.input.validation.Validator;

/**
 * Checking a CF-point profile file, valid, then with one fault at a time.
 */
@ExtendWith(NcFixtures.Resources.class)
class CFReaderCheckTest {

	/**
	 * Checks the profile file edited by fault: the validator's flags ("E" errors, "W" warnings, "D"
	 * deprecated) shall be the expected ones, and every warning or error logged shall name the fault.
	 */
	private static void assertOutcome(String flags, String about, String name, Consumer<NcFixtures> fault) throws Exception {
		// A one-element holder that the lambda in problems fills with the reader.
		CFReader[] reader = new CFReader[1];
		List<String> problems = problems(name, fault, reader);
		Validator v = reader[0].getValidator();
		// Builds the flags in the fixed order E, W, D, so a case with errors and warnings expects
		// "EW". The case name labels a failing assertion.
		assertEquals(flags, (v.hasErrors() ? "E" : "") + (v.hasWarnings() ? "W" : "") + (v.hasDeprecated() ? "D" : ""), name);
		assertFalse(problems.isEmpty(), name);
		// Every captured line must mention about, so an unrelated warning also fails the case.
		assertTrue(problems.stream().allMatch(p -> p.contains(about)), name + ": " + problems);
	}

	@Test
	void validProfileFile() throws Exception {
		CFReader[] reader = new CFReader[1];
		Path path = NcFixtures.cfPoint("profile").write(dir.resolve("valid.nc"));
		// The valid file must log nothing at WARN or above.
		assertEquals(List.of(), NcFixtures.problems(() -> reader[0] = new CFReader(path.toString())));
		assertFalse(reader[0].getValidator().hasErrors());
		assertFalse(reader[0].getValidator().hasWarnings());
		assertFalse(reader[0].getValidator().hasDeprecated());
		// The CDI ids come back in station order.
		assertEquals(List.of("CDI-A", "CDI-B"), reader[0].getInputFileCdiIdList());
		assertEquals(CFModel.FEATURE_TYPE.profile, reader[0].getModel().getFeature_type());
		// the CDI reference of SDN_XLINK is kept for the first station
		assertEquals("486:CDI-A", reader[0].getDataModel().getReferences_existing().get(0).get(0).getScope());
	}

	@Test
	void eachFaultGivesItsOwnOutcome() throws Exception {
		// Each case writes its own file named after the case, so cases do not overwrite each
		// other's files.
		assertOutcome("E", "'Conventions' not found", "noConventions", f -> f.globals.remove("Conventions"));
		// fixed by the conversion: logged, no flag
		assertOutcome("", "'featureType' incorrect case", "featureTypeCase", f -> f.globals.put("featureType", "PROFILE"));
		assertOutcome("D", "PSALPR01", "deprecatedP01", f -> f.vars.get("TEMPPR01").atts.put("sdn_parameter_urn", "SDN:P01::PSALPR01"));
		assertOutcome("E", "TEMPPR01_SEADATANET_QC", "noQcVariable", f -> f.vars.remove("TEMPPR01_SEADATANET_QC"));
		// flag 9 (missing value) on a real value
		assertOutcome("E", "value/flag inconsistency", "valueFlag", f -> f.vars.get("TEMPPR01_SEADATANET_QC").values = "191199");
		// a CDI reference without xlink:type
		assertOutcome("E", "SDN_XLINK", "badXLink", f -> f.vars.get("SDN_XLINK").values = new String[] {
				"<sdn_reference xlink:href=\"https://cdi.seadatanet.org/report/edmo/486/CDI-A\" xlink:role=\"isDescribedBy\"/>", "" });
		assertOutcome("W", "'Conventions' value is deprecated", "oldConventions", f -> f.globals.put("Conventions", "SeaDataNet_1.0 CF 1.6"));
		assertOutcome("E", "'Conventions' value is not valid", "otherConventions", f -> f.globals.put("Conventions", "CF-1.6"));
		assertOutcome("E", "Unauthorized dimension", "otherDimension", f -> f.dims.put("OTHER", 2));
		assertOutcome("E", "cf_role", "cfRole", f -> f.vars.get("SDN_LOCAL_CDI_ID").atts.put("cf_role", "station_id"));
	}

	/** Runs the check of a profile file edited by fault and returns what it logged. */
	private static List<String> problems(String name, Consumer<NcFixtures> fault, CFReader[] reader) throws Exception {
		// A fresh fixture for each call keeps one case's fault out of the next.
		NcFixtures file = NcFixtures.cfPoint("profile");
		fault.accept(file);
		Path path = file.write(dir.resolve(name + ".nc"));
		return NcFixtures.problems(() -> reader[0] = new CFReader(path.toString()));
	}

	@Test
	void checksGoOnPastAFault() throws Exception {
		CFReader[] reader = new CFReader[1];
		// no z axis: reported, and the coordinate variables are still checked
		List<String> problems = problems("noZAxis", f -> {
			f.vars.get("DEPTH").atts.remove("axis");
			f.vars.get("LONGITUDE").atts.remove("standard_name");
		}, reader);
		assertTrue(problems.stream().anyMatch(p -> p.contains("No variable found for Z axis")), problems.toString());
		assertTrue(problems.stream().anyMatch(p -> p.contains("LONGITUDE")), problems.toString());
		// a variable with two QC variables does not stop the value/flag check of the next ones
		problems = problems("twoQc", f -> {
			f.vars.get("DEPTH").atts.put("ancillary_variables", "DEPTH_SEADATANET_QC POSITION_SEADATANET_QC");
			f.vars.get("TEMPPR01_SEADATANET_QC").values = "191199";
		}, reader);
		assertTrue(problems.stream().anyMatch(p -> p.contains("value/flag inconsistency")), problems.toString());
		// an unknown CSR reference is left out, the CDI reference after it is kept
		problems("unknownCsr", f -> {
			// With REFMAX 2, SDN_XLINK becomes 2 x 2 x 250. The four rows give station 1 the CSR
			// reference followed by the CDI reference, and station 2 two empty slots.
			f.dims.put("REFMAX", 2);
			f.vars.get("SDN_XLINK").values = new String[] { "<sdn_reference xlink:href=\"https://csr.seadatanet.org/report/edmo/486/NOPE\" xlink:role=\"isDescribedBy\" xlink:type=\"SDN:L23::CSR\"/>",
					String.format(NcFixtures.CDI_REF, 486, "CDI-A"), "", "" };
		}, reader);
		// Only the reader is checked here: the first kept reference of station 1 must be the CDI
		// one.
		assertEquals("486:CDI-A", reader[0].getDataModel().getReferences_existing().get(0).get(0).getScope());
		// a timeSeriesProfile file: its z QC and data variables have the dimensions of its z variable
		problems = problems("timeSeriesProfile", f -> {
			f.globals.put("featureType", "timeSeriesProfile");
			// MAXT of length 1 keeps the value counts unchanged: 2 x 1 x 3 for the z and data
			// variables, and 2 x 1 for TIME.
			f.dims.put("MAXT", 1);
			for (String name : new String[] { "DEPTH", "DEPTH_SEADATANET_QC", "TEMPPR01", "TEMPPR01_SEADATANET_QC" }) {
				f.vars.get(name).dims = "INSTANCE MAXT MAXZ";
			}
			f.vars.get("TIME").dims = "INSTANCE MAXT";
			f.vars.get("TIME_SEADATANET_QC").dims = "INSTANCE MAXT";
		}, reader);
		// Only the absence of dimension complaints is asserted.
		assertTrue(problems.stream().noneMatch(p -> p.contains("invalid dimensions")), problems.toString());
	}

	@Test
	void vocabularyChecks() throws Exception {
		assertOutcome("E", "list P01", "unknownP01", f -> f.vars.get("TEMPPR01").atts.put("sdn_parameter_urn", "SDN:P01::NOTATERM"));
		assertOutcome("W", "does not fit", "otherLabel", f -> f.vars.get("TEMPPR01").atts.put("sdn_parameter_name", "Water temperature"));
		// bottom depth code not mapped to P02 MBAN (its label then does not fit either)
		assertOutcome("EW", "SDN_BOT_DEPTH", "botDepthCode", f -> f.vars.get("SDN_BOT_DEPTH").atts.put("sdn_parameter_urn", "SDN:P01::ADEPZZ01"));
	}
}
