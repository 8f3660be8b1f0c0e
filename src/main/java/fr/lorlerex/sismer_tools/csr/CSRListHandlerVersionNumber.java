/*
 * Narrows its superclass to reading only the version, and stops early once that is done.
 */
package fr.lorlerex.sismer_tools.csr;

import org.xml.sax.SAXException;

/**
 * SAX handler reading only the version number and date of the CSR code list: once both are read
 * it stops the parse by throwing a SAXException whose message is {@link #END_PARSING}.
 */
public class CSRListHandlerVersionNumber extends CSRListHandler {

	public static final String END_PARSING = "END_PARSING";

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// The superclass handles the text first, so the chunk that completes the second value is
		// recorded before the stop. The check repeats on every text chunk.
		super.characters(ch, start, length);
		if (versionNumber != null && versionDate != null) {
			throw new SAXException(END_PARSING);
		}
	}
}
