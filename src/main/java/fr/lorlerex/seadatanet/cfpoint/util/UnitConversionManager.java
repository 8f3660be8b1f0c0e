/*
 * Builds a map from P06 unit label to CF units text and keeps one shared instance of it. The
 * default table on the classpath is read first, then the optional user file, so a user line for
 * the same label overrides the default one. getInstance reuses the cached manager while the same
 * file name is asked for, and builds a new one when the name changes. Callers then use
 * getUnitConversion, which falls back to the trimmed label when the table has no entry for it.
 */
package fr.lorlerex.seadatanet.cfpoint.util;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates a BODC P06 unit label (e.g. "Degrees Celsius") into the text of the CF units
 * attribute (e.g. "degC").
 * <p>
 * The table is the default one shipped with the library (units.txt beside this class), completed
 * or overridden by the file given to getInstance. Both have one unit a line: the P06 label, a tab,
 * the units text; blank lines and lines starting with # are ignored. A label found in neither is
 * written as it is.
 */
public class UnitConversionManager {

	private static final Logger logger = LogManager.getLogger(UnitConversionManager.class);

	private static final String DEFAULT_TABLE = "units.txt";

	/**
	 * The only cached manager, replaced whenever getInstance is called with a different file name.
	 */
	private static UnitConversionManager instance;

	/**
	 * Kept to compare with later getInstance calls; it is not read again after construction.
	 */
	private final String unitsTranslationFileName;

	/**
	 * Trimmed label to trimmed units text; a later put for the same label wins, which is how the
	 * user file overrides the default table.
	 */
	private final Map<String, String> units = new HashMap<>();

	private UnitConversionManager(String unitsTranslationFileName) throws IOException {
		this.unitsTranslationFileName = unitsTranslationFileName;
		// A missing default table is a hard error, even when a user file is given.
		try (InputStream in = UnitConversionManager.class.getResourceAsStream(DEFAULT_TABLE)) {
			if (in == null) {
				throw new IOException("Default units table " + DEFAULT_TABLE + " not found");
			}
			load(in);
		}
		// A blank or whitespace-only name means the default table only, matching how sameFile
		// compares names.
		if (unitsTranslationFileName != null && !unitsTranslationFileName.trim().isEmpty()) {
			try (InputStream in = new FileInputStream(unitsTranslationFileName)) {
				load(in);
			}
		}
	}

	/**
	 * Returns the manager for the given units file, building it on the first call or when another
	 * file is asked for.
	 * 
	 * @param unitsTranslationFileName
	 *            path of a units file completing the default table, or null/empty for the default
	 *            table only
	 * @return the manager
	 * @throws IOException
	 *             if a table cannot be read
	 */
	public static synchronized UnitConversionManager getInstance(String unitsTranslationFileName) throws IOException {
		if (instance == null || !sameFile(instance.unitsTranslationFileName, unitsTranslationFileName)) {
			// If building fails, the exception leaves the previous instance in place. Alternating
			// between two file names reloads both tables on every switch.
			instance = new UnitConversionManager(unitsTranslationFileName);
		}
		return instance;
	}

	/**
	 * null, "" and "   " are all treated as the same name (default only), and surrounding spaces
	 * are ignored, so " a.txt" matches "a.txt".
	 */
	private static boolean sameFile(String a, String b) {
		String x = (a == null) ? "" : a.trim();
		String y = (b == null) ? "" : b.trim();
		return x.equals(y);
	}

	private void load(InputStream in) throws IOException {
		// Not closed here: the caller's try-with-resources closes the underlying stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			// Only a # in the first column marks a comment; an indented "  # x" is parsed as a
			// unit line.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Fields past the second are ignored. String.split drops trailing empty fields, so
			// "Degrees Celsius\t" gives one part and is warned about, while "Degrees
			// Celsius\tdegC" stores Degrees Celsius to degC.
			String[] parts = line.split("\t");
			if (parts.length < 2 || parts[1].trim().isEmpty()) {
				logger.warn("Units table line ignored (expected 'P06 label<TAB>units'): " + line);
				continue;
			}
			units.put(parts[0].trim(), parts[1].trim());
		}
	}

	/**
	 * Gives the units text for a P06 label.
	 * 
	 * @param p06Label
	 *            the P06 label
	 * @return the units text of the table, or the label itself when the table has none
	 * @throws CFPointException
	 *             if the label is blank
	 */
	public String getUnitConversion(String p06Label) throws CFPointException {
		if (p06Label == null || p06Label.trim().isEmpty()) {
			throw new CFPointException("No P06 unit label to translate into units");
		}
		// The lookup uses the trimmed label, matching the trimmed keys stored by load.
		String unit = units.get(p06Label.trim());
		if (unit == null) {
			logger.warn("No units translation for P06 label '" + p06Label + "': the label is used as units");
			// Unknown labels are not an error: the trimmed label itself becomes the units text.
			return p06Label.trim();
		}
		return unit;
	}
}
