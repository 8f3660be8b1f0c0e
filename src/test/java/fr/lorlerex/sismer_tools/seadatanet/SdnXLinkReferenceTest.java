/*
 * Checks SDN xlink references: how SDNReferenceParser recognises and parses sdn_reference rows,
 * how SdnXLinkReference builds CDI, CSR and ship references, rewrites deprecated URLs and renders
 * rows with or without sdn:scope, and which exception each invalid row gives. The last test first
 * configures ExternalResourcesManager with a local CSR server, because ship codes and CSR codes
 * are checked through the external resources.
 */
package fr.lorlerex.sismer_tools.seadatanet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import csr.standin.CsrCodeListServer;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

class SdnXLinkReferenceTest {

	/**
	 * The CDI report address for EDMO 486 and local id FI35XX, which setAsCdi and the rewrite of
	 * the deprecated URL are expected to produce.
	 */
	private static final String CDI = "https://cdi.seadatanet.org/report/edmo/486/FI35XX";

	/**
	 * Builds a row with its attributes in the order toString writes them, so rendered rows can be
	 * compared as strings; a null scope leaves out sdn:scope.
	 */
	private static String row(String href, String type, String scope) {
		return "<sdn_reference xlink:href=\"" + href + "\" xlink:role=\"isDescribedBy\" xlink:type=\"" + type + "\""
				+ (scope == null ? "" : " sdn:scope=\"" + scope + "\"") + "/>";
	}

	@Test
	void odvReferenceLineRoundTrips() throws Exception {
		// The row is written with a leading //, which is stripped before it is recognised and
		// parsed.
		String line = "//" + row(CDI, "SDN:L23::CDI", "486:FI35XX");
		assertTrue(SDNReferenceParser.isSdnReferencesRow(line.substring(2)));
		assertFalse(SDNReferenceParser.isSdnReferencesRow("<subject>SDN:LOCAL:PRES</subject>"));
		SdnXLinkReference ref = SDNReferenceParser.parseReferenceRow(line.substring(2));
		assertEquals("486:FI35XX", ref.getScope());
		assertTrue(ref.isCdiReference("FI35XX"));
		// A current URL is parsed unchanged, so the reference is not marked as updated.
		assertFalse(ref.isCsrReference() || ref.isShipReference() || ref.isHrefUpdated());
		// With true the scope is written too, so the parsed row comes back exactly.
		assertEquals(line, "//" + ref.toString(true));
		// SDN_XLINK form: no scope
		assertEquals(row(CDI, "SDN:L23::CDI", null), ref.toString());

		// Blanks around the row are accepted, and a row without sdn:scope gives a null scope.
		SdnXLinkReference csr = SDNReferenceParser.parseReferenceRow(" " + row("https://csr.seadatanet.org/report/edmo/486/FI352001", "SDN:L23::CSR", null) + " ");
		assertNull(csr.getScope());
		assertTrue(csr.isCsrReference());
		// A CSR reference is not taken as a CDI reference, even with a matching id.
		assertFalse(csr.isCdiReference("FI352001"));
	}

	@Test
	void cdiReferenceOfAStation() throws Exception {
		SdnXLinkReference ref = new SdnXLinkReference();
		// With true the scope 486:FI35XX is set as well, as the checks below show.
		ref.setAsCdi(486, "FI35XX", true);
		assertTrue(ref.isCdiReference("FI35XX"));
		assertTrue(ref.isCdiReference(486, "FI35XX"));
		// The EDMO code has to match as well as the local id.
		assertFalse(ref.isCdiReference(487, "FI35XX"));
		assertFalse(ref.isCdiReference("FI35XY"));
		// The scope is the EDMO code and the local id joined by scopeSeparator.
		assertEquals("FI35XX", ref.getScope().split(SdnXLinkReference.scopeSeparator)[1]);
		assertEquals(row(CDI, "SDN:L23::CDI", "486:FI35XX"), ref.toString(true));
		// A blank local id is refused.
		assertThrows(SDNXLinkException.class, () -> new SdnXLinkReference().setAsCdi(486, " ", true));
	}

	@Test
	void deprecatedUrlsAreUpdated() throws Exception {
		// The old URN-style address is rewritten to the current CDI report address, and
		// isHrefUpdated records the rewrite.
		SdnXLinkReference ref = SDNReferenceParser.parseReferenceRow(row("http://www.seadatanet.org/urnurl/SDN:CDI:LOCAL:486-FI35XX", "SDN:L23::CDI", null));
		assertTrue(ref.isHrefUpdated());
		assertEquals(CDI, ref.getHref());
		assertTrue(ref.isCdiReference(486, "FI35XX"));

		// SDN_REFERENCES value: kind follows from the URL
		ref = new SdnXLinkReference("http://csr.seadatanet.org/report/edmo/486/FI352001");
		// The http address is rewritten to https, which also counts as an update.
		assertTrue(ref.isHrefUpdated() && ref.isCsrReference());
		assertEquals("https://csr.seadatanet.org/report/edmo/486/FI352001", ref.getHref());
		// A scope can be added afterwards; the EDMO code is passed as a short.
		ref.setScope((short) 486, "FI35XX");
		assertEquals(row(ref.getHref(), "SDN:L23::CSR", "486:FI35XX"), ref.toString(true));
		// A URL that matches no known kind of reference is refused.
		assertThrows(SDNXLinkException.class, () -> new SdnXLinkReference("https://example.org/report"));
	}

	@Test
	void invalidRowsThrowTheirException() {
		// An empty href and a missing href both give the empty-URI exception.
		assertThrows(SDNReferenceEmptyUriException.class, () -> SDNReferenceParser.parseReferenceRow(row("", "SDN:L23::CDI", null)));
		assertThrows(SDNReferenceEmptyUriException.class, () -> SDNReferenceParser.parseReferenceRow("<sdn_reference xlink:role=\"isDescribedBy\" xlink:type=\"SDN:L23::CDI\"/>"));
		// Rejected in turn: an unclosed element, a missing xlink:type, xlink:arcrole instead of
		// xlink:role, and a scope without the EDMO code and separator.
		for (String bad : new String[] { row(CDI, "SDN:L23::CDI", null).replace("/>", ">"),
				"<sdn_reference xlink:href=\"" + CDI + "\" xlink:role=\"isDescribedBy\"/>",
				row(CDI, "SDN:L23::CDI", null).replace("xlink:role", "xlink:arcrole"),
				row(CDI, "SDN:L23::CDI", "FI35XX") }) {
			assertThrows(SDNXLinkException.class, () -> SDNReferenceParser.parseReferenceRow(bad), bad);
		}
	}

	@Test
	void shipAndCsrChecksGoThroughTheExternalResources(@TempDir Path dir) throws Exception {
		// the CSR list server has no list to serve yet: the list cannot be downloaded
		Path served = dir.resolve("served.xml");
		// The served file does not exist yet, so every CSR download fails until the list is copied
		// in below.
		CsrCodeListServer server = new CsrCodeListServer(0, served.toUri().toURL());
		String url = server.getUrl();
		ExternalResourcesManager.getInstance(new ByteArrayInputStream(("csrListWebServiceUrl: " + url + "\n").getBytes(StandardCharsets.UTF_8)),
				dir.toString());

		SdnXLinkReference ship = new SdnXLinkReference();
		// The ship is given as a C17 URN and its code is checked against the C17 list, so ZZ99
		// fails with SDNXLinkBODCException.
		ship.setAsShipReference("SDN:C17::35HT");
		assertTrue(ship.isShipReference());
		assertEquals("35HT", ship.getShipCode());
		// A reference built this way is not marked updated, while a row parsed from a vocabulary
		// URL is.
		assertFalse(ship.isHrefUpdated());
		assertThrows(SDNXLinkBODCException.class, () -> new SdnXLinkReference().setAsShipReference("ZZ99"));
		String shipRow = "<sdn_reference xlink:href=\"http://vocab.nerc.ac.uk/collection/C17/current/35HT/\" xlink:role=\"isObservedBy\" xlink:type=\"SDN:L23::NVS2CON\"/>";
		SdnXLinkReference read = SDNReferenceParser.parseReferenceRow(shipRow);
		assertTrue(read.isHrefUpdated());
		// The built and the parsed ship reference render the same row.
		assertEquals(ship.toString(true), read.toString(true));
		assertThrows(SDNXLinkBODCException.class, () -> SDNReferenceParser.parseReferenceRow(shipRow.replace("35HT", "ZZ99")));

		SdnXLinkReference csr = new SdnXLinkReference("https://csr.seadatanet.org/report/edmo/486/FI352006001");
		// No list can be had yet, so the check throws instead of answering false.
		assertThrows(SismerToolsException.class, csr::isCsrValidAndExist);
		try (InputStream list = CsrCodeListServer.class.getResourceAsStream("csrCodeList.xml")) {
			// Once copied to the served path, the list is served on the next request, since the
			// server reads the file each time.
			Files.copy(list, served);
		}
		try {
			// FI352006001 is listed under EDMO 486; JC086 is not.
			assertTrue(csr.isCsrValidAndExist());
			assertFalse(new SdnXLinkReference("https://csr.seadatanet.org/report/edmo/486/JC086").isCsrValidAndExist());
			// A report address holding only the central reference 20060001 is checked against the
			// list's identifiers.
			assertTrue(new SdnXLinkReference("https://csr.seadatanet.org/report/20060001").isCsrValidAndExist());
			// A ship reference is no CSR, and the check gives false without throwing.
			assertFalse(ship.isCsrValidAndExist());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
