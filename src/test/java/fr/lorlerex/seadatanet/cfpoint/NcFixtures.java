/*
 * Builds small NetCDF-3 test files from an in-memory description and captures what the code under
 * test logs. Callers fill the globals, dims and vars maps, either directly or through the cfPoint,
 * hfRadar and egoGlider factories, then edit them to inject one fault. Calling write declares
 * every dimension, attribute and variable in map order, ends define mode and then writes the
 * values. The static dir and csr are shared by all tests of a class: the Resources extension sets
 * them up before those tests and removes them after. Factories that look up vocabulary labels
 * therefore need beforeAll to have run first.
 */
package fr.lorlerex.seadatanet.cfpoint;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import csr.standin.CsrCodeListServer;
import fr.lorlerex.seadatanet.cfpoint.util.HFRadarQcLongNames;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;
import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Test input: a small NetCDF-3 file described by its global attributes, dimensions and variables,
 * written with the cdm NetcdfFileWriter API; tests edit the description of a valid file to make
 * one fault. Also sets up the external resources (vocabularies) the checks look terms up in.
 */
public class NcFixtures {

	/** A variable: type, dimension names, values (flat; one String a row for CHAR) and attributes */
	public static class Var {
		/**
		 * For CHAR, values holds a String[] with one string per row. For the BYTE QC variables it
		 * may be a String, each of whose characters becomes one element.
		 */
		public DataType type;
		public String dims;
		/**
		 * Holds a flat primitive array whose length must equal the product of the lengths of the
		 * dimensions named in dims; write hands it to Array.factory with that shape.
		 */
		public Object values;
		/**
		 * Attributes are given as name to value. A String becomes a text attribute, a Number a
		 * scalar and anything else an array, as decided in attribute().
		 */
		public Map<String, Object> atts = new LinkedHashMap<>();
	}

	/**
	 * Insertion-ordered maps keep the written file's order equal to the order of the put calls.
	 * Replacing an entry keeps its original position.
	 */
	public final Map<String, Object> globals = new LinkedHashMap<>();
	/**
	 * Maps a dimension name to its length. In write, INSTANCE always becomes the unlimited
	 * dimension, whatever length is stored here; the stored length still sets the shape of the
	 * values.
	 */
	public final Map<String, Integer> dims = new LinkedHashMap<>();
	public final Map<String, Var> vars = new LinkedHashMap<>();

	/**
	 * Serves both as the _FillValue of DEPTH and TEMPPR01 and as the missing entries in their
	 * values, so the two match.
	 */
	public static final double FILL = 99999.0;
	/**
	 * Format string with the EDMO code (%d) and the CDI id (%s), e.g. String.format(CDI_REF, 486,
	 * "CDI-A").
	 */
	public static final String CDI_REF = "<sdn_reference xlink:href=\"https://cdi.seadatanet.org/report/edmo/%d/%s\" xlink:role=\"isDescribedBy\" xlink:type=\"SDN:L23::CDI\"/>";
	private static final String EDMO_LONG_NAME = "European Directory of Marine Organisations code for the CDI partner";

	/**
	 * Set by setUpResources and stopped by tearDownResources, which must therefore run after it.
	 */
	private static CsrCodeListServer csr;

	/** Loads the external resources from a configuration pointing at a loopback CSR stand-in. */
	public static void setUpResources(Path localDir) throws Exception {
		csr = new CsrCodeListServer(0, CsrCodeListServer.class.getResource("csrCodeList.xml"));
		String yaml = "csrListWebServiceUrl: " + csr.getUrl() + "\nedmoWebServiceUrl: http://127.0.0.1:9/ws\n";
		// The configuration is passed as an in-memory YAML stream, along with the local directory
		// the manager is given to work in.
		ExternalResourcesManager.getInstance(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), localDir.toString());
	}

	public static void tearDownResources() {
		csr.stop();
	}

	/** The directory of a test class's files, made by {@link Resources}. */
	public static Path dir;

	/**
	 * Extension of a test class that checks or converts files: makes {@link #dir} and sets up the
	 * external resources in it before its tests, stops the CSR stand-in and deletes the directory after.
	 */
	public static class Resources implements BeforeAllCallback, AfterAllCallback {
		/**
		 * Creates a fresh temporary directory per test class. Because dir is static, every test of
		 * the class writes its files into this one directory.
		 */
		@Override
		public void beforeAll(ExtensionContext context) throws Exception {
			dir = Files.createTempDirectory("tests");
			setUpResources(dir.resolve("resources"));
		}

		@Override
		public void afterAll(ExtensionContext context) throws Exception {
			tearDownResources();
			try (Stream<Path> files = Files.walk(dir)) {
				// Files.walk lists a directory before its contents, so reverse order deletes the
				// deepest paths first. Each directory is then already empty when its turn comes.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/**
	 * Runs the code and returns the warnings and errors it logged, each as "LEVEL message".
	 */
	public static List<String> problems(Callable<?> code) throws Exception {
		// Filled by the appender below and returned after the code has run.
		List<String> problems = new ArrayList<>();
		// The cast to the core LoggerContext needs log4j-core as the logging backend.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		LoggerConfig root = context.getConfiguration().getRootLogger();
		// The fixed name "capture" is what removeAppender uses later to detach it.
		AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				// Each entry reads as the level followed by the formatted message, e.g. "ERROR
				// 'Conventions' not found".
				problems.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		// Started before being attached, so it accepts events at once.
		capture.start();
		// The previous level is kept to be restored afterwards. Setting the root logger to WARN
		// lets warnings through even when the configuration is stricter, while the appender's WARN
		// threshold drops INFO and DEBUG.
		Level level = root.getLevel();
		root.setLevel(Level.WARN);
		root.addAppender(capture, Level.WARN, null);
		// Loggers only see the changed root configuration after this refresh.
		context.updateLoggers();
		try {
			code.call();
		} finally {
			root.removeAppender("capture");
			root.setLevel(level);
			context.updateLoggers();
		}
		return problems;
	}

	/**
	 * Takes the attributes as alternating name, value pairs, e.g. "units", "m". An odd count
	 * throws ArrayIndexOutOfBoundsException. The variable is stored under name, replacing any
	 * earlier one with that name, and the Var is returned for further edits.
	 */
	public Var var(String name, DataType type, String dims, Object values, Object... atts) {
		Var v = new Var();
		v.type = type;
		v.dims = dims;
		v.values = values;
		for (int i = 0; i < atts.length; i += 2) {
			v.atts.put((String) atts[i], atts[i + 1]);
		}
		vars.put(name, v);
		return v;
	}

	/** Adds the P01 and P06 codes with their labels (taken from the vocabularies) to a variable. */
	private Var sdn(String name, String p01, String p06) throws Exception {
		Var v = vars.get(name);
		SdnVocabularyManager vocab = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
		v.atts.put("sdn_parameter_urn", "SDN:P01::" + p01);
		v.atts.put("sdn_parameter_name", vocab.getLabel(p01, "P01"));
		v.atts.put("sdn_uom_urn", "SDN:P06::" + p06);
		v.atts.put("sdn_uom_name", vocab.getLabel(p06, "P06"));
		return v;
	}

	/**
	 * The flags String gives one BYTE element per character. For example, "111199" yields six
	 * flags in the order of the dims.
	 */
	private void qc(String name, String dims, String flags, String longName) {
		var(name, DataType.BYTE, dims, flags, "long_name", longName, "Conventions", "SeaDataNet measurand qualifier flags", "_FillValue", (byte) 57,
				"sdn_conventions_urn", "SDN:L20::", "flag_values", "0123456789AB".getBytes(StandardCharsets.US_ASCII), "flag_meanings", "no_quality_control good_value missing_value");
	}

	/** crs, LATITUDE, LONGITUDE with their common attributes */
	private void position(DataType type, String latDims, String lonDims, Object lat, Object lon) throws Exception {
		// With an empty dims string, crs is written as a scalar from a one-element array. INT
		// gives an int crs with DOUBLE axes; any other type, such as SHORT for HF radar, gives a
		// short crs with FLOAT axes.
		var("crs", type, "", type == DataType.INT ? new int[] { 0 } : new short[] { 0 }, "grid_mapping_name", "latitude_longitude", "epsg_code", "EPSG:4326",
				"semi_major_axis", 6378137.0, "inverse_flattening", 298.257223563);
		// Each row holds the variable name, its dims, the units suffix, the P01 code and the P06
		// code.
		String[][] axes = { { "LATITUDE", latDims, "north", "ALATZZ01", "DEGN" }, { "LONGITUDE", lonDims, "east", "ALONZZ01", "DEGE" } };
		for (String[] axis : axes) {
			// The naming attributes are built from the row. For example, "LATITUDE" gives
			// long_name "Latitude", standard_name "latitude" and units "degrees_north".
			var(axis[0], type == DataType.INT ? DataType.DOUBLE : DataType.FLOAT, axis[1], axis[0].equals("LATITUDE") ? lat : lon, "long_name",
					axis[0].charAt(0) + axis[0].substring(1).toLowerCase(), "standard_name", axis[0].toLowerCase(), "units", "degrees_" + axis[2],
					"ancillary_variables", "POSITION_SEADATANET_QC", "grid_mapping", "crs");
			sdn(axis[0], axis[3], axis[4]);
		}
	}

	/**
	 * The P01 code for time is passed in, while the unit code UTAA is the same for every caller.
	 */
	private void time(String dims, Object values, String units, String p01) throws Exception {
		var("TIME", DataType.DOUBLE, dims, values, "long_name", "Chronological Julian Date", "standard_name", "time", "units", units,
				"ancillary_variables", "TIME_SEADATANET_QC", "axis", "T", "calendar", "julian");
		sdn("TIME", p01, "UTAA");
	}

	/**
	 * Returns n evenly spaced values, e.g. steps(3, 10, 0.5) gives {10, 10.5, 11}.
	 */
	private static double[] steps(int n, double start, double step) {
		double[] v = new double[n];
		for (int i = 0; i < n; i++) {
			v[i] = start + i * step;
		}
		return v;
	}

	/**
	 * A valid CF-point file of two stations (CDI-A and CDI-B) with three records each: temperature
	 * TEMPPR01 against DEPTH; the second station has two missing values (flag 9), and only CDI-A has
	 * its CDI reference in SDN_XLINK.
	 * @param featureType profile or timeSeries
	 */
	public static NcFixtures cfPoint(String featureType) throws Exception {
		// Any featureType other than "profile" gets the timeSeries layout, with MAXT as the record
		// dimension.
		boolean profile = featureType.equals("profile");
		NcFixtures f = new NcFixtures();
		f.globals.put("Conventions", "SeaDataNet_1.0 CF-1.6");
		f.globals.put("title", "Test stations");
		f.globals.put("date_update", "2024-05-28T17:08:22+02:00");
		f.globals.put("featureType", featureType);
		// The second word of rec names the per-station record dimension, declared 3 long below.
		// Data variables thus have 2 x 3 = 6 values.
		String rec = profile ? "INSTANCE MAXZ" : "INSTANCE MAXT";
		f.dims.put("INSTANCE", 2);
		f.dims.put(rec.split(" ")[1], 3);
		f.dims.put("STRING80", 80);
		f.dims.put("REFMAX", 1);
		f.dims.put("STRING250", 250);
		// The profile layout gives TIME one value per station and DEPTH one per record. The
		// timeSeries layout swaps them, so TIME has 6 values and DEPTH has 2.
		String t = profile ? "INSTANCE" : rec;
		String z = profile ? rec : "INSTANCE";
		f.var("SDN_CRUISE", DataType.CHAR, "INSTANCE STRING80", new String[] { "CRUISE-1", "CRUISE-1" }, "long_name", "List of station grouping labels",
				"shipcode", "SDN:C17::35HT", "shipname", "Thalassa");
		f.var("SDN_STATION", DataType.CHAR, "INSTANCE STRING80", new String[] { "ST1", "ST2" }, "long_name", "List of station names");
		f.var("SDN_LOCAL_CDI_ID", DataType.CHAR, "INSTANCE STRING80", new String[] { "CDI-A", "CDI-B" }, "long_name", "SeaDataNet CDI identifier",
				"cf_role", featureType.toLowerCase() + "_id");
		f.var("SDN_EDMO_CODE", DataType.INT, "INSTANCE", new int[] { 486, 486 }, "long_name", EDMO_LONG_NAME);
		// The second station's bottom depth equals the _FillValue, so it reads as missing.
		f.var("SDN_BOT_DEPTH", DataType.FLOAT, "INSTANCE", new float[] { 120, -999 }, "long_name",
				"Bathymetric depth " + (profile ? "at profile" : "at time series") + " measurement site", "standard_name", "sea_floor_depth_below_sea_surface", "units", "meters", "_FillValue", -999.0f);
		f.sdn("SDN_BOT_DEPTH", "MBANZZZZ", "ULAA");
		// SDN_XLINK has shape 2 x 1 x 250. The empty second row leaves CDI-B without a reference.
		f.var("SDN_XLINK", DataType.CHAR, "INSTANCE REFMAX STRING250", new String[] { String.format(CDI_REF, 486, "CDI-A"), "" }, "long_name", "External resource linkages");
		f.position(DataType.INT, "INSTANCE", "INSTANCE", new double[] { 48.1, 48.2 }, new double[] { -4.5, -4.6 });
		f.vars.get("LATITUDE").atts.put("axis", "Y");
		f.vars.get("LONGITUDE").atts.put("axis", "X");
		f.qc("POSITION_SEADATANET_QC", "INSTANCE", "11", "SeaDataNet quality flag");
		// chronological Julian day 2460000.5 is 2023-02-24T12:00:00Z
		f.time(t, profile ? new double[] { 2460000.5, 2460001.25 } : steps(6, 2460000.5, 1 / 24.0), "days since -4713-01-01T00:00:00Z", "CJDY1101");
		f.qc("TIME_SEADATANET_QC", t, profile ? "11" : "111111", "SeaDataNet quality flag");
		// The profile depths are 0, 10, 20 for station 1 and 5, 15, FILL for station 2.
		f.var("DEPTH", DataType.DOUBLE, z, !profile ? new double[] { 5, 8 } : new double[] { 0, 10, 20, 5, 15, FILL }, "long_name", "Depth",
				"standard_name", "depth", "units", "m", "ancillary_variables", "DEPTH_SEADATANET_QC", "positive", "down", "axis", "Z", "_FillValue", FILL);
		f.sdn("DEPTH", "ADEPZZ01", "ULAA");
		// The last depth flag is 9, matching the FILL depth above it.
		f.qc("DEPTH_SEADATANET_QC", z, !profile ? "11" : "111119", "SeaDataNet quality flag");
		// The same six values serve both layouts; the last two, on station 2, are missing.
		f.var("TEMPPR01", DataType.DOUBLE, rec, new double[] { 12.5, 12.1, 11.8, 13.0, FILL, FILL }, "long_name", "Temperature", "standard_name", "sea_water_temperature",
				"units", "degC", "coordinates", "TIME DEPTH LATITUDE LONGITUDE", "ancillary_variables", "TEMPPR01_SEADATANET_QC", "_FillValue", FILL);
		f.sdn("TEMPPR01", "TEMPPR01", "UPAA");
		// Flags "111199" mark exactly the two FILL temperatures as missing.
		f.qc("TEMPPR01_SEADATANET_QC", rec, "111199", "SeaDataNet quality flag");
		return f;
	}

	/**
	 * A valid SeaDataNet HF radar file of one time and one depth: a radial file on a 2x2 BEAR/RNGE
	 * grid, or a total file on a 2x2 LATITUDE/LONGITUDE grid.
	 */
	public static NcFixtures hfRadar(boolean radial) throws Exception {
		NcFixtures f = new NcFixtures();
		// Each required global gets a placeholder text value "test <name>".
		for (String name : ("format_version platform_code data_mode DoA_estimation_method last_calibration_date calibration_link summary source "
				+ "source_platform_category_code institution data_assembly_center id time_coverage_start time_coverage_end update_interval citation "
				+ "distribution_statement publisher_name publisher_email publisher_url license acknowledgment date_created history date_modified "
				+ "processing_level contributor_name contributor_role contributor_email").split(" ")) {
			f.globals.put(name, "test " + name);
		}
		for (String name : "lat_min lat_max lon_min lon_max vertical_min vertical_max".split(" ")) {
			// All six geospatial bounds are given the same text value.
			f.globals.put("geospatial_" + name, "43.5");
		}
		f.globals.put("Conventions", "CF-1.6, OceanSITES Manual 1.2, SeaDataNet_1.0, INSPIRE");
		f.globals.put("title", "Test HF radar");
		f.globals.put("date_update", "2024-05-28T17:08:22Z");
		f.globals.put("site_code", "HFR-TEST");
		f.globals.put("data_type", radial ? "HF radar radial data" : "HF radar total data");
		f.globals.put("calibration_type", "APM");
		f.globals.put("institution_edmo_code", "134");
		String y = radial ? "BEAR" : "LATITUDE";
		String x = radial ? "RNGE" : "LONGITUDE";
		String grid = "TIME DEPTH " + y + " " + x;
		for (String dim : new String[] { "TIME", "DEPTH", y, x, "MAXINST", "REFMAX", "STRING50", "STRING250" }) {
			// STRING50 and STRING250 take their length from the digits after "STRING". The two
			// grid dimensions are 2 long and every other dimension is 1.
			f.dims.put(dim, dim.startsWith("STRING") ? Integer.valueOf(dim.substring(6)) : dim.equals(y) || dim.equals(x) ? 2 : 1);
		}
		// The map's keys are QC variable names and its values are the long_names given to them
		// below.
		Map<String, String> qcNames = radial ? HFRadarQcLongNames.HfrRadialQcLongNames : HFRadarQcLongNames.HfrTotalQcLongNames;
		f.time("TIME", new double[] { 27000.5 }, "days since 1950-01-01T00:00:00Z", "ELTJLD01");
		f.var("DEPTH", DataType.FLOAT, "DEPTH", new float[] { 0 }, "long_name", "Depth", "standard_name", "depth", "units", "m", "axis", "Z", "positive", "down",
				"ancillary_variables", "DEPTH_SEADATANET_QC");
		// The radial layout gives LATITUDE and LONGITUDE four values over BEAR RNGE. The total
		// layout declares them along their own 2-long dimensions, and the block below then cuts
		// them to two values each.
		f.position(DataType.SHORT, radial ? "BEAR RNGE" : y, radial ? "BEAR RNGE" : x, new float[] { 43.1f, 43.2f, 43.3f, 43.4f }, new float[] { 9.1f, 9.2f, 9.3f, 9.4f });
		f.vars.get("LATITUDE").atts.put("valid_range", new float[] { -90, 90 });
		f.vars.get("LONGITUDE").atts.put("valid_range", new float[] { -180, 180 });
		if (!radial) {
			f.vars.get("LATITUDE").values = new float[] { 43.1f, 43.2f };
			f.vars.get("LONGITUDE").values = new float[] { 9.1f, 9.2f };
			f.vars.get("LATITUDE").atts.put("axis", "Y");
			f.vars.get("LONGITUDE").atts.put("axis", "X");
		}
		f.var("SDN_CRUISE", DataType.CHAR, "STRING50", new String[] { "HFR-TEST" }, "long_name", "Grid grouping label");
		f.var("SDN_STATION", DataType.CHAR, "STRING50", new String[] { "HFR-TEST-" + (radial ? "SITE" : "Total") }, "long_name", "Grid label");
		f.var("SDN_LOCAL_CDI_ID", DataType.CHAR, "STRING50", new String[] { "HFR-TEST_2024" }, "long_name", "SeaDataNet CDI identifier");
		f.var("SDN_EDMO_CODE", DataType.SHORT, "MAXINST", new short[] { 134 }, "long_name", EDMO_LONG_NAME);
		f.var("SDN_XLINK", DataType.CHAR, "REFMAX STRING250", new String[] { String.format(CDI_REF, 134, "HFR-TEST_2024") }, "long_name", "External resource linkages");
		// The QC names not ending in _SEADATANET_QC are sorted and joined by spaces. The result is
		// both the ancillary_variables of every current and the list of QC variables created in
		// the loop at the end.
		String ancillary = String.join(" ", qcNames.keySet().stream().filter(k -> !k.endsWith("_SEADATANET_QC")).sorted().toList());
		// Each row holds the variable name, the P01 code, the P06 code and the standard_name.
		// Units are "m s-1" for UVAA and "degrees_true" otherwise.
		String[][] currents = radial ? new String[][] { { "RDVA", "LCSAWVRD", "UVAA", "radial_sea_water_velocity_away_from_instrument" },
				{ "DRVA", "LCDAWVRD", "UABB", "direction_of_radial_vector_away_from_instrument" }, { "EWCT", "LCEWZZ01", "UVAA", "eastward_sea_water_velocity" } }
				: new String[][] { { "EWCT", "LCEWZZ01", "UVAA", "eastward_sea_water_velocity" }, { "NSCT", "LCNSZZ01", "UVAA", "northward_sea_water_velocity" } };
		for (String[] c : currents) {
			// Each current spans TIME DEPTH y x, i.e. 1 x 1 x 2 x 2 = 4 values.
			f.var(c[0], DataType.FLOAT, grid, new float[] { 0.1f, 0.2f, -0.1f, 0.3f }, "long_name", "Current " + c[0], "standard_name", c[3],
					"units", c[2].equals("UVAA") ? "m s-1" : "degrees_true", "coordinates", "TIME DEPTH LATITUDE LONGITUDE", "ancillary_variables", ancillary, "_FillValue", -999f);
			f.sdn(c[0], c[1], c[2]);
		}
		f.qc("TIME_SEADATANET_QC", "TIME", "1", qcNames.get("TIME_SEADATANET_QC"));
		f.qc("DEPTH_SEADATANET_QC", "TIME", "1", qcNames.get("DEPTH_SEADATANET_QC"));
		f.qc("POSITION_SEADATANET_QC", grid, "1111", qcNames.get("POSITION_SEADATANET_QC"));
		for (String name : ancillary.split(" ")) {
			// AVRB_QC and RDCT_QC get one flag per time. The other QC variables get one flag for
			// each of the four grid cells.
			boolean perTime = name.equals("AVRB_QC") || name.equals("RDCT_QC");
			f.qc(name, perTime ? "TIME" : grid, perTime ? "1" : "1111", qcNames.get(name));
		}
		return f;
	}

	/** A file that only an EGO glider check would look at: data_type and format_version. */
	public static NcFixtures egoGlider(String formatVersion) {
		NcFixtures f = new NcFixtures();
		f.globals.put("data_type", "EGO glider time-series data");
		f.globals.put("format_version", formatVersion);
		f.dims.put("TIME", 2);
		f.var("TIME", DataType.DOUBLE, "TIME", new double[] { 27000.5, 27000.6 }, "units", "days since 1950-01-01T00:00:00Z");
		return f;
	}

	/**
	 * Anything that is neither a String nor a Number must be a primitive array, such as the byte[]
	 * flag_values or the float[] valid_range.
	 */
	private static Attribute attribute(String name, Object value) {
		if (value instanceof String) {
			return new Attribute(name, (String) value);
		}
		if (value instanceof Number) {
			return new Attribute(name, (Number) value);
		}
		return new Attribute(name, Array.factory(value));
	}

	/** Writes the file (INSTANCE, if any, as the unlimited dimension). */
	public Path write(Path file) throws Exception {
		NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.toString());
		for (Map.Entry<String, Integer> dim : dims.entrySet()) {
			// INSTANCE becomes the unlimited dimension; every other dimension is fixed at its
			// stored length.
			if (dim.getKey().equals("INSTANCE")) {
				w.addUnlimitedDimension(dim.getKey());
			} else {
				// A null group means the root group.
				w.addDimension(null, dim.getKey(), dim.getValue());
			}
		}
		for (Map.Entry<String, Object> att : globals.entrySet()) {
			w.addGroupAttribute(null, attribute(att.getKey(), att.getValue()));
		}
		// Remembers each declared Variable with its description, because values can only be
		// written once create() has ended define mode.
		Map<Variable, Var> written = new LinkedHashMap<>();
		for (Map.Entry<String, Var> v : vars.entrySet()) {
			Variable variable = w.addVariable(null, v.getKey(), v.getValue().type, v.getValue().dims);
			for (Map.Entry<String, Object> att : v.getValue().atts.entrySet()) {
				w.addVariableAttribute(variable, attribute(att.getKey(), att.getValue()));
			}
			written.put(variable, v.getValue());
		}
		// After this, no dimension, attribute or variable can be added.
		w.create();
		for (Map.Entry<Variable, Var> v : written.entrySet()) {
			Var var = v.getValue();
			// The shape comes from the dims map in dimension order, e.g. "INSTANCE STRING80" gives
			// [2, 80], and an empty dims string gives a scalar. A dimension name missing from the
			// map fails on unboxing.
			int[] shape = var.dims.isEmpty() ? new int[0] : java.util.Arrays.stream(var.dims.split(" ")).mapToInt(dims::get).toArray();
			Array values;
			if (var.type == DataType.CHAR) {
				ArrayChar chars = new ArrayChar(shape);
				Index index = chars.getIndex();
				String[] rows = (String[]) var.values;
				for (int row = 0; row < rows.length; row++) {
					// Each row starts at its flat index times the last dimension's length. With
					// SDN_XLINK of shape 2 x 2 x 250, row 1 starts at 250, which is the second
					// reference slot of station 1.
					index.setCurrentCounter(row * shape[shape.length - 1]);
					chars.setString(index, rows[row]);
				}
				values = chars;
			} else if (var.values instanceof String) {
				// Each character's ASCII code becomes one BYTE element in the given shape.
				values = Array.factory(DataType.BYTE, shape, ((String) var.values).getBytes(StandardCharsets.US_ASCII));
			} else {
				// The primitive array must match var.type, e.g. double[] for DOUBLE.
				values = Array.factory(var.type, shape, var.values);
			}
			w.write(v.getKey(), values);
		}
		// Closing completes the file on disk before its path is returned.
		w.close();
		return file;
	}
}
