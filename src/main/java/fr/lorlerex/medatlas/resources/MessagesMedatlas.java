/*
 * Loads the message bundle once, when the class initializes. Two patterns are exposed as
 * constants, and getString serves any other key. If the bundle itself is missing, getBundle throws
 * during class initialization, which the first user of the class sees as
 * ExceptionInInitializerError.
 */
package fr.lorlerex.medatlas.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * MessageFormat patterns of the MEDATLAS reader, loaded once from its bundle.
 */
public final class MessagesMedatlas {

	private static final String BUNDLE_NAME = "fr.lorlerex.medatlas.resources.messages"; //$NON-NLS-1$
	/**
	 * Must stay declared above the pattern constants: static fields initialize in order, so
	 * getString would find this field still null if it came later.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/** {0} = file path. */
	public static final String warning_bodcV1 = getString("warning_bodcV1"); //$NON-NLS-1$
	/** {0} = list, {1} = code as written, {2} = replacement, {3} = P09 code, {4} = line number. */
	public static final String bodcReplacement = getString("bodcReplacement"); //$NON-NLS-1$

	private MessagesMedatlas() {
	}

	/**
	 * A key missing from the bundle gives "!key!".
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A char plus a String concatenates, so the key "x" gives "!x!" instead of a number.
			return '!' + key + '!';
		}
	}
}
