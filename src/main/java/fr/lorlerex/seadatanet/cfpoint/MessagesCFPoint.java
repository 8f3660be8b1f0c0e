/*
 * Looks up message texts by key in one resource bundle, loaded when the class is initialised.
 * Constants such as bodcReplacement are looked up once, at that time, and keep that text.
 */
package fr.lorlerex.seadatanet.cfpoint;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the CF-point checks, loaded once from the bundle
 * fr/lorlerex/seadatanet/cfpoint/messages.properties.
 */
public final class MessagesCFPoint {

	private static final String BUNDLE_NAME = "fr.lorlerex.seadatanet.cfpoint.messages"; //$NON-NLS-1$

	/**
	 * Declared before the message constants because static fields are set in order, and getString
	 * needs the bundle.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/** {0} BODC list, {1} deprecated code, {2} replacing code, {3} variable name */
	public static final String bodcReplacement = getString("bodcReplacement"); //$NON-NLS-1$

	private MessagesCFPoint() {
	}

	/**
	 * @return the text of the key, or the key between exclamation marks when the bundle lacks it
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key never throws. Key "abc" gives "!abc!", so the gap shows in the
			// message.
			return '!' + key + '!';
		}
	}
}
