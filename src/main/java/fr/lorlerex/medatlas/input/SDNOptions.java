/*
 * Collects, across the stations of a file, the optional L22 instrument and L33 fall-rate codes,
 * keyed by P09 code. The insertion-ordered maps keep each key where it was first seen, while put
 * lets a later station replace the value. Both getters return the live maps.
 */
package fr.lorlerex.medatlas.input;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The optional SeaDataNet terms of the SDN parameter mappings of a file: the instrument (L22) and
 * fall rate (L33) given for a parameter, by its P09 code as written. The last station wins.
 */
public class SDNOptions {

	private final Map<String, String> instruments = new LinkedHashMap<>();
	private final Map<String, String> fallrates = new LinkedHashMap<>();

	public void addInstrument(String p09, String l22) {
		instruments.put(p09, l22);
	}

	public void addFallrate(String p09, String l33) {
		fallrates.put(p09, l33);
	}

	/** P09 code to L22 code. */
	public Map<String, String> getInstruments() {
		return instruments;
	}

	/** P09 code to L33 code. */
	public Map<String, String> getFallrates() {
		return fallrates;
	}
}
