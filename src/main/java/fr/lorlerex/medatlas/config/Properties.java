/*
 * Loads a properties resource once, on first use, in which each entry maps a parse-element name to
 * "keyword|begin|length", and keeps one ParseElement per name. Callers share the instance returned
 * by getInstance and look elements up by name. A missing resource, and a name the layout lacks,
 * both fail at once with an exception instead of returning null.
 */
package fr.lorlerex.medatlas.config;

import fr.lorlerex.medatlas.model.ParseElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The MEDATLAS header layout, read once from the layout resource: one parse element (keyword,
 * begin column, length) per name.
 */
public class Properties {

	private static final String LAYOUT_RESOURCE = "/fr/lorlerex/medatlas/config/layout.properties";

	private static Properties instance;

	private final Map<String, ParseElement> parseElements = new HashMap<>();

	private Properties() {
		java.util.Properties layout = new java.util.Properties();
		// The leading slash makes the path resolve from the classpath root.
		try (InputStream in = Properties.class.getResourceAsStream(LAYOUT_RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException("MEDATLAS layout resource not found: " + LAYOUT_RESOURCE);
			}
			layout.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read the MEDATLAS layout resource", e);
		}
		for (String name : layout.stringPropertyNames()) {
			// keyword|begin|length
			String[] fields = layout.getProperty(name).split("\\|", -1);
			parseElements.put(name, new ParseElement(fields[0], Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim())));
		}
	}

	/**
	 * Being synchronized, concurrent first calls build only one instance, and the layout is never
	 * reloaded afterwards.
	 */
	public static synchronized Properties getInstance() {
		if (instance == null) {
			instance = new Properties();
		}
		return instance;
	}

	/**
	 * @throws IllegalArgumentException if the layout has no element of that name
	 */
	public ParseElement getParseElement(String name) {
		ParseElement element = parseElements.get(name);
		if (element == null) {
			throw new IllegalArgumentException("no MEDATLAS parse element named '" + name + "'");
		}
		return element;
	}
}
