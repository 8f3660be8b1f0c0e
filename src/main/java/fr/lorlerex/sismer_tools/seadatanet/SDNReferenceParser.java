/*
 * Turns one sdn_reference element string into an SdnXLinkReference. The element must open with the
 * element name and end with the self-closing mark. The text between is consumed as a run of known
 * attributes with double-quoted values. Role and type are then required, and a scope, when
 * present, must read digits, separator, id. The checked values go to the package-private
 * four-argument constructor of SdnXLinkReference, which updates deprecated URLs and checks ship
 * codes in C17.
 */
package fr.lorlerex.sismer_tools.seadatanet;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.lorlerex.sismer_tools.SismerToolsException;

/**
 * Reads SeaDataNet reference elements
 * (&lt;sdn_reference xlink:href=".." xlink:role=".." xlink:type=".." sdn:scope=".."/&gt;), as found
 * in ODV and MEDATLAS comment lines (without their comment marker) and in the CF-point SDN_XLINK
 * variable.
 */
public class SDNReferenceParser {

	private static final String ELEMENT_START = "<sdn_reference";
	private static final Pattern ATTRIBUTE = Pattern.compile("\\s+(xlink:href|xlink:role|xlink:type|sdn:scope)=\"([^\"]*)\"");
	/**
	 * Built once when the class loads, from the separator value at that moment; e.g. with ":" the
	 * scope 123:ABC passes and ABC alone fails.
	 */
	private static final Pattern SCOPE = Pattern.compile("\\d+" + Pattern.quote(SdnXLinkReference.scopeSeparator) + ".+");

	private SDNReferenceParser() {
	}

	/**
	 * True if the row (without comment marker, leading blanks allowed) is a reference element.
	 */
	public static boolean isSdnReferencesRow(String row) {
		return row != null && row.trim().startsWith(ELEMENT_START);
	}

	/**
	 * Parses a reference element. Deprecated URLs are updated; a ship (C17) code is checked in
	 * the vocabulary, and a deprecated one replaced.
	 * @param row the element, leading and trailing blanks allowed
	 * @return the reference
	 * @throws SDNReferenceEmptyUriException if xlink:href is missing or blank
	 * @throws SDNXLinkException if the row is not a well-formed reference element (unknown
	 *             attribute, missing role or type, scope not EDMO:localCdiId)
	 * @throws SDNXLinkBODCException if the ship code is not a C17 term
	 * @throws SismerToolsException not thrown by the parsing itself; declared for the callers'
	 *             common handling of reference errors
	 */
	public static SdnXLinkReference parseReferenceRow(String row)
			throws SDNXLinkException, SDNReferenceEmptyUriException, SDNXLinkBODCException, SismerToolsException {
		String element = row == null ? "" : row.trim();
		if (!element.startsWith(ELEMENT_START) || !element.endsWith("/>")) {
			throw new SDNXLinkException("invalid SDN Reference line: " + row);
		}
		// Drops the element name and the two characters of the closing mark, leaving only the
		// attribute text.
		String attributes = element.substring(ELEMENT_START.length(), element.length() - 2);
		Map<String, String> values = new HashMap<String, String>();
		Matcher m = ATTRIBUTE.matcher(attributes);
		int end = 0;
		// Each attribute must start exactly where the previous one ended, so stray text between
		// attributes stops the loop and is caught by the leftover check below; a repeated
		// attribute keeps its last value.
		while (m.find() && m.start() == end) {
			values.put(m.group(1), m.group(2));
			end = m.end();
		}
		if (!attributes.substring(end).trim().isEmpty()) {
			throw new SDNXLinkException("invalid SDN Reference line: " + row);
		}
		String href = values.get("xlink:href");
		if (href == null || href.trim().isEmpty()) {
			throw new SDNReferenceEmptyUriException("SDN Reference has no URI: " + row);
		}
		String role = values.get("xlink:role");
		String type = values.get("xlink:type");
		String scope = values.get("sdn:scope");
		if (role == null || role.isEmpty() || type == null || type.isEmpty() || (scope != null && !SCOPE.matcher(scope).matches())) {
			throw new SDNXLinkException("invalid SDN Reference line: " + row);
		}
		return new SdnXLinkReference(href.trim(), role, type, scope);
	}
}
