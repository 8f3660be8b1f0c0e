/*
 * Collects, in one SAX pass over a code list document, every gml:name text with the EDMO
 * codeSpace, the identifier of each codeEntry, and the list's version number and date.
 * startElement remembers the latest element name in node and raises a one-shot flag when an
 * element announces a wanted value. characters takes text only while node matches the expected
 * element, and endElement stores or clears what was gathered. One Csr is built per codeEntry and
 * filed in csrList under its EDMO name.
 */
package fr.lorlerex.sismer_tools.csr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CSRListHandler extends DefaultHandler {

	/** logger */
	private static Logger logger = LogManager.getLogger(CSRListHandler.class);

	protected List<String> codes = new ArrayList<String>();
	protected List<String> bshCodes = new ArrayList<String>();
	protected Map<String, Csr> csrList = new HashMap<String, Csr>();

	protected String versionDate;
	protected String versionNumber;

	/**
	 * Raised by startElement and lowered once the awaited text has been used; they carry state
	 * between separate SAX callbacks.
	 */
	protected boolean edmo_ref_coming = false;
	protected boolean bsh_ref_coming = false;
	protected boolean version_date_coming = false;
	protected boolean version_number_coming = false;
	protected boolean incodeEntry = false;

	private Csr currentCsr;
	private boolean inACsrElement = false;
	private StringBuilder edmoName = new StringBuilder();

	/**
	 * Qualified name of the most recently started element; it is not reset when an element ends,
	 * so text after a closing tag is still matched against it.
	 */
	protected String node = null;

	@Override
	public void startDocument() throws SAXException {
		logger.debug("Start parsing CSR list");
	}

	@Override
	public void endDocument() throws SAXException {
		logger.debug("End parsing CSR list");
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qname, Attributes attrs) throws SAXException {

		node = qname;

		if (node.equals("versionNumber")) {
			version_number_coming = true;
		} else if (node.equals("versionDate")) {
			version_date_coming = true;
		} else if (node.equals("gml:identifier")) {
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					String aname = attrs.getLocalName(i);
					if (aname.equals("codeSpace")) {
						// Only identifiers whose codeSpace attribute equals this exact value are
						// taken as a code.
						if (attrs.getValue(i).equals("SeaDataNet")) {
							bsh_ref_coming = true;
						}
					}
				}
			}
		} else if (node.equals("gml:name")) {
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					String aname = attrs.getLocalName(i);
					if (aname.equals("codeSpace")) {
						if (attrs.getValue(i).equals("EDMO")) {
							edmo_ref_coming = true;
						}
					}
				}
			}
		} else if (node.equals("codeEntry")) {
			currentCsr = new Csr();
			inACsrElement = true;
		}
	}

	public List<String> getBshCodes() {
		return bshCodes;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals("codeEntry")) {
			// The key is the EDMO name gathered inside this entry, the form the manager looks up
			// as edmo + "_" + code; a later entry with the same name replaces the earlier one.
			csrList.put(currentCsr.getName(), currentCsr);
			inACsrElement = false;
		} else if (qName.equals("gml:name") && edmo_ref_coming) {
			// Every EDMO name is listed, including those outside a codeEntry; only names inside
			// one become a Csr name.
			codes.add(edmoName.toString());
			edmo_ref_coming = false;

			if (inACsrElement) {
				currentCsr.setName(edmoName.toString());
			}
			// Emptied so the next gml:name starts from a clean buffer.
			edmoName.setLength(0);
		}

	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may split one text over several calls, e.g. around an entity reference. The EDMO name
		// is gathered over them and kept when gml:name ends; the other flags are cleared on the
		// first call, so only that first chunk is kept.
		String text = new String(ch, start, length);
		if (edmo_ref_coming && node.equals("gml:name")) {
			edmoName.append(text);
		}
		if (bsh_ref_coming && node.equals("gml:identifier")) {
			// Identifier text outside a codeEntry is skipped, and the flag stays raised.
			if (inACsrElement) {
				bshCodes.add(text);
				bsh_ref_coming = false;
				incodeEntry = false;

				currentCsr.setIdentifier(text);
			}
		}

		if (version_date_coming && node.equals("gco:Date")) {
			logger.debug("version date " + text);
			versionDate = text;
			version_date_coming = false;
		}

		if (version_number_coming && node.equals("gco:CharacterString")) {
			logger.debug("version number " + text);
			versionNumber = text;
			version_number_coming = false;
		}
	}

	public List<String> getCodes() {
		return codes;
	}

	public String getVersionDate() {
		return versionDate;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public Map<String, Csr> getCsrList() {
		return csrList;
	}

	public void setCsrList(Map<String, Csr> csrList) {
		this.csrList = csrList;
	}

}
