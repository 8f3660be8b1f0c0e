/*
 * Models one SeaDataNet XLink reference and builds, reads and prints it. It is filled in one of
 * three ways: from a bare URL, from the attributes read by SDNReferenceParser, or created empty
 * and then set as a CDI or ship reference. Whichever way, deprecated URLs are rewritten through
 * setHref, and ship codes are checked against C17 through the shared ExternalResourcesManager,
 * which must be set up first. Both steps set hrefUpdated. The kind tests and getters read the href
 * back through the same patterns that build it, and toString prints the element with or without
 * scope.
 */
package fr.lorlerex.sismer_tools.seadatanet;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.csr.CSRListManager;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.Messages;
import sdn.vocabulary.interfaces.VocabularyException;

/**
 * A SeaDataNet XLink reference: href, role, type (an L23 term) and an optional scope
 * (EDMO code + {@link #scopeSeparator} + local CDI id; null for a reference global to the file).
 * Rendered as
 * <pre>
 * &lt;sdn_reference xlink:href="https://cdi.seadatanet.org/report/edmo/486/FI35XX" xlink:role="isDescribedBy" xlink:type="SDN:L23::CDI" sdn:scope="486:FI35XX"/&gt;
 * </pre>
 * Kinds: CDI (type SDN:L23::CDI, href https://cdi.seadatanet.org/report/edmo/EDMO/LOCAL_CDI_ID),
 * CSR (type SDN:L23::CSR, href https://csr.seadatanet.org/report/edmo/EDMO/LOCAL_CSR_ID or
 * https://csr.seadatanet.org/report/CENTRAL_REF) and ship (type SDN:L23::NVS2CON, href
 * https://vocab.nerc.ac.uk/collection/C17/current/SHIP_CODE/). A deprecated SeaDataNet URL
 * (http instead of https, or the former www.seadatanet.org/urnurl/ resolver) is rewritten to the
 * current one, as is a deprecated C17 ship code; {@link #isHrefUpdated()} then returns true.
 */
public class SdnXLinkReference {
	private static final Logger logger = LogManager.getLogger(SdnXLinkReference.class);

	/** Separates the EDMO code from the local CDI id in a scope (regex-safe). */
	public static String scopeSeparator = ":";

	static final String TYPE_CDI = "SDN:L23::CDI";
	static final String TYPE_CSR = "SDN:L23::CSR";
	static final String TYPE_SHIP = "SDN:L23::NVS2CON";
	private static final String ROLE_DESCRIBED_BY = "isDescribedBy";
	private static final String ROLE_OBSERVED_BY = "isObservedBy";

	private static final String CDI_URL = "https://cdi.seadatanet.org/report/edmo/{0}/{1}";
	private static final String SHIP_URL = "https://vocab.nerc.ac.uk/collection/C17/current/{0}/";
	/**
	 * The patterns must match the whole href; CDI and local CSR capture the numeric EDMO code and
	 * the local id, which may contain slashes.
	 */
	private static final Pattern CDI_PATTERN = Pattern.compile("https://cdi\\.seadatanet\\.org/report/edmo/(\\d+)/(.+)");
	private static final Pattern CSR_LOCAL_PATTERN = Pattern.compile("https://csr\\.seadatanet\\.org/report/edmo/(\\d+)/(.+)");
	/**
	 * The central CSR form takes a single path segment with an optional trailing slash, so it
	 * never matches the local form, which has more segments.
	 */
	private static final Pattern CSR_CENTRAL_PATTERN = Pattern.compile("https://csr\\.seadatanet\\.org/report/([^/]+)/?");
	private static final Pattern SHIP_PATTERN = Pattern.compile("https://vocab\\.nerc\\.ac\\.uk/collection/C17/current/([^/]+)/?");

	/** Deprecated URL forms (whole href) and their current replacement. */
	private static final String[][] DEPRECATED_URLS = {
			{ "http://(cdi\\.seadatanet\\.org|csr\\.seadatanet\\.org|vocab\\.nerc\\.ac\\.uk)/(.*)", "https://$1/$2" },
			{ "https?://www\\.seadatanet\\.org/urnurl/SDN:CDI:LOCAL:(\\d+)-(.+)", "https://cdi.seadatanet.org/report/edmo/$1/$2" },
			{ "https?://www\\.seadatanet\\.org/urnurl/SDN:CSR:LOCAL:(\\d+)-(.+)", "https://csr.seadatanet.org/report/edmo/$1/$2" },
			{ "https?://www\\.seadatanet\\.org/urnurl/SDN:C17::([^/]+)", "https://vocab.nerc.ac.uk/collection/C17/current/$1/" } };

	private String href;
	private String role;
	private String type;
	private String scope;
	/**
	 * Set by setHref on a rewrite and by checkShipCode on a replaced code; nothing resets it, so
	 * it stays true for the object's life.
	 */
	private boolean hrefUpdated = false;

	/**
	 * Empty reference, to be set with {@link #setAsCdi(int, String, boolean)} or
	 * {@link #setAsShipReference(String)}.
	 */
	public SdnXLinkReference() {
	}

	/**
	 * Reference given by its URL only (as in the SDN_REFERENCES variable); its kind, role and type
	 * follow from the URL, which is updated when deprecated.
	 * @param href CDI, CSR or C17 ship URL
	 * @throws SDNXLinkException if the URL is not one of these
	 */
	public SdnXLinkReference(String href) throws SDNXLinkException {
		// href must not be null. The kind is chosen from the updated URL, so a deprecated form is
		// accepted when it maps onto a known one. CDI and CSR get role isDescribedBy, and a ship
		// gets isObservedBy.
		setHref(href.trim());
		if (CDI_PATTERN.matcher(this.href).matches()) {
			this.type = TYPE_CDI;
			this.role = ROLE_DESCRIBED_BY;
		} else if (CSR_LOCAL_PATTERN.matcher(this.href).matches() || CSR_CENTRAL_PATTERN.matcher(this.href).matches()) {
			this.type = TYPE_CSR;
			this.role = ROLE_DESCRIBED_BY;
		} else if (SHIP_PATTERN.matcher(this.href).matches()) {
			this.type = TYPE_SHIP;
			this.role = ROLE_OBSERVED_BY;
		} else {
			throw new SDNXLinkException("SDN reference URL is neither a CDI, a CSR nor a ship URL: " + href);
		}
	}

	/**
	 * Sets all attributes as read from a reference element (see {@link SDNReferenceParser}).
	 * A deprecated href is updated; a ship code is checked in the C17 vocabulary.
	 */
	SdnXLinkReference(String href, String role, String type, String scope) throws SDNXLinkBODCException {
		setHref(href);
		this.role = role;
		this.type = type;
		this.scope = scope;
		// Only a ship reference triggers a vocabulary lookup, so a CDI or CSR reference needs no
		// vocabulary; a replaced code rewrites the href to the ship URL of the current code.
		if (isShipReference()) {
			String code = getShipCode();
			String current = checkShipCode(code);
			if (!current.equals(code)) {
				this.href = MessageFormat.format(SHIP_URL, current);
			}
		}
	}

	private void setHref(String href) {
		// Every deprecated form is tried in order, each against the href as left by the previous
		// one. The first only upgrades http to https on the three current hosts. The others turn
		// the former urnurl URNs of CDI, CSR and C17, over http or https, into current URLs. E.g.
		// a CDI URN ending in LOCAL:123-ABC becomes the CDI report URL for EDMO 123 and id ABC.
		for (String[] deprecated : DEPRECATED_URLS) {
			if (href.matches(deprecated[0])) {
				String updated = href.replaceFirst(deprecated[0], deprecated[1]);
				logger.debug("deprecated SDN reference URL " + href + " replaced by " + updated);
				href = updated;
				hrefUpdated = true;
			}
		}
		this.href = href;
	}

	/**
	 * Returns the current C17 code for code: code itself, or the term replacing it (the href
	 * then counts as updated).
	 */
	private String checkShipCode(String code) throws SDNXLinkBODCException {
		try {
			// Asks the C17 list for a replacement; any lookup failure, including an unknown code,
			// becomes SDNXLinkBODCException with the original as cause.
			String replacement = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getReplacedByCode(code, "C17");
			if (replacement == null) {
				return code;
			}
			logger.warn(MessageFormat.format(Messages.bodcReplacementInSDNReference, "C17", code, replacement));
			hrefUpdated = true;
			return replacement;
		} catch (VocabularyException | SismerToolsException e) {
			throw new SDNXLinkBODCException("ship code " + code + " is not a valid C17 term: " + e.getMessage(), e);
		}
	}

	/**
	 * Makes this the CDI reference of a station.
	 * @param edmo EDMO code of the data centre
	 * @param localCdiId local CDI id of the station
	 * @param withScope also sets the scope to this station
	 * @throws SDNXLinkException if the local CDI id is empty
	 * @throws SDNXLinkBODCException never for a CDI reference (kept for the callers' handling of
	 *             vocabulary errors)
	 */
	public void setAsCdi(int edmo, String localCdiId, boolean withScope) throws SDNXLinkException, SDNXLinkBODCException {
		if (localCdiId == null || localCdiId.trim().isEmpty()) {
			throw new SDNXLinkException("cannot build a CDI reference without local CDI id (EDMO " + edmo + ")");
		}
		// The href uses the trimmed id, e.g. EDMO 123 and id ABC give the CDI report URL ending in
		// edmo/123/ABC; hrefUpdated is left as it was.
		this.href = MessageFormat.format(CDI_URL, String.valueOf(edmo), localCdiId.trim());
		this.role = ROLE_DESCRIBED_BY;
		this.type = TYPE_CDI;
		// With the scope the reference is tied to this station, e.g. 123:ABC; without it the
		// reference stays global to the file.
		if (withScope) {
			setScope(edmo, localCdiId);
		}
	}

	/**
	 * Makes this the reference of the ship (C17 platform). A deprecated code is replaced by its
	 * current term.
	 * @param shipCode C17 code, bare or as SDN:C17::code
	 * @throws SDNXLinkException if the code is empty
	 * @throws SDNXLinkBODCException if the code is not in the C17 vocabulary
	 */
	public void setAsShipReference(String shipCode) throws SDNXLinkException, SDNXLinkBODCException {
		if (shipCode == null || shipCode.trim().isEmpty()) {
			throw new SDNXLinkException("cannot build a ship reference without ship code");
		}
		// The prefix is removed before the check, so SDN:C17::CODE and CODE give the same href,
		// built from the current code whether it was replaced or not.
		String code = checkShipCode(SDNTools.getCodeWithoutSdnPrefix(shipCode.trim()));
		this.href = MessageFormat.format(SHIP_URL, code);
		this.role = ROLE_OBSERVED_BY;
		this.type = TYPE_SHIP;
	}

	/**
	 * Attaches the reference to one station.
	 */
	public void setScope(int edmo, String localCdiId) {
		// The arguments are not checked; e.g. 123 and ABC give 123:ABC with the default separator.
		this.scope = edmo + scopeSeparator + localCdiId;
	}

	/**
	 * @return EDMO code + scopeSeparator + local CDI id, or null for a global reference
	 */
	public String getScope() {
		return scope;
	}

	public String getHref() {
		return href;
	}

	/**
	 * True if this is the CDI reference of the given local CDI id (any EDMO code).
	 */
	public boolean isCdiReference(String localCdiId) {
		Matcher m = CDI_PATTERN.matcher(href);
		// Both the type and the href shape must agree; only the id part is compared, so the same
		// id under two EDMO codes matches both.
		return TYPE_CDI.equals(type) && m.matches() && m.group(2).equals(localCdiId);
	}

	/**
	 * True if this is the CDI reference of the given EDMO code and local CDI id.
	 */
	public boolean isCdiReference(int edmo, String localCdiId) {
		Matcher m = CDI_PATTERN.matcher(href);
		return TYPE_CDI.equals(type) && m.matches() && m.group(1).equals(String.valueOf(edmo)) && m.group(2).equals(localCdiId);
	}

	public boolean isCsrReference() {
		return TYPE_CSR.equals(type);
	}

	/**
	 * Looks the CSR up in the CSR list (EDMO code and local id, or central reference, taken from
	 * the href).
	 * @return true if the CSR is in the list; false if not, or if the href is not a CSR URL
	 * @throws SismerToolsException if the CSR list cannot be read
	 */
	public boolean isCsrValidAndExist() throws SismerToolsException {
		// Any other type returns false without touching the CSR list manager.
		if (!isCsrReference()) {
			return false;
		}
		CSRListManager csrListManager = ExternalResourcesManager.getInstance().getCsrListManager();
		try {
			Matcher m = CSR_LOCAL_PATTERN.matcher(href);
			// A local CSR is looked up by EDMO code and id, a central one by its reference; an
			// IOException from the list becomes SismerToolsException, and an href fitting neither
			// form gives false.
			if (m.matches()) {
				return csrListManager.doesCodeExist(m.group(1), m.group(2));
			}
			m = CSR_CENTRAL_PATTERN.matcher(href);
			if (m.matches()) {
				return csrListManager.doesBshCodeExist(m.group(1));
			}
		} catch (IOException e) {
			throw new SismerToolsException("CSR check failed for " + href + ": " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * True for a reference to a C17 platform.
	 */
	public boolean isShipReference() {
		// The type alone is not enough: a ship type whose href is not a C17 URL is not a ship
		// reference, and getShipCode then returns null.
		return TYPE_SHIP.equals(type) && SHIP_PATTERN.matcher(href).matches();
	}

	/**
	 * @return the bare C17 code of a ship reference, null for other kinds
	 */
	public String getShipCode() {
		Matcher m = SHIP_PATTERN.matcher(href);
		return isShipReference() && m.matches() ? m.group(1) : null;
	}

	/**
	 * True if the href (or the ship code in it) was deprecated and has been replaced.
	 */
	public boolean isHrefUpdated() {
		return hrefUpdated;
	}

	/**
	 * The reference element without scope, as held by the CF-point SDN_XLINK variable.
	 */
	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * The reference element; withScope adds the scope, if any, as in ODV comment lines.
	 */
	public String toString(boolean withScope) {
		StringBuilder sb = new StringBuilder("<sdn_reference");
		sb.append(" xlink:href=\"").append(href).append('"');
		sb.append(" xlink:role=\"").append(role).append('"');
		sb.append(" xlink:type=\"").append(type).append('"');
		// The scope is written only when both asked for and set, so a global reference prints the
		// same either way.
		if (withScope && scope != null) {
			sb.append(" sdn:scope=\"").append(scope).append('"');
		}
		return sb.append("/>").toString();
	}
}
