/*
 * Provides static text helpers: one turns snake-case element names into bean property names, the
 * other tests for blank text.
 */
package fr.lorlerex.seadatanet.edmo.utils;

/**
 * Text helpers for reading the EDMO organisations XML.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * Turns an XML element name in snake case into a bean property name: "native_name" gives
	 * "nativeName", "n_code" gives "nCode".
	 */
	public static String snakeToCamel(String snake) {
		StringBuilder camel = new StringBuilder();
		boolean upper = false;
		for (char c : snake.toCharArray()) {
			// An underscore is dropped and capitalises the next letter, except at the start, so
			// "_name" gives "name" and "a__b" gives "aB".
			if (c == '_') {
				upper = camel.length() > 0;
			} else {
				camel.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return camel.toString();
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}
}
