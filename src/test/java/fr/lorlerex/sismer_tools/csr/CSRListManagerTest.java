/*
 * Drives the CSR code-list manager against a local HTTP server whose served file and version
 * number and date the test changes, checking lookups, when the local list counts as up to date,
 * what reload reports, and lookups once the server is gone. The manager is a singleton configured
 * through ExternalResourcesManager.getInstance, so the YAML with the server address must be given
 * before CSRListManager.getInstance is called. All steps sit in one test because each relies on
 * the list state the step before left.
 */
package fr.lorlerex.sismer_tools.csr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import csr.standin.CsrCodeListServer;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

/**
 * The CSR code list, downloaded from the stand-in on loopback and reloaded as its version changes.
 */
class CSRListManagerTest {

	@Test
	void looksUpAndReloadsAsTheListVersionChanges(@TempDir Path dir) throws Exception {
		Path data = dir.resolve("served.xml");
		// The resource is copied to a temporary file so that the test can rewrite the served list
		// later.
		Files.copy(CsrCodeListServer.class.getResourceAsStream("csrCodeList.xml"), data);
		// Port 0 lets the system pick a free port; getUrl then reports the port actually taken.
		CsrCodeListServer server = new CsrCodeListServer(0, data.toUri().toURL());
		String yaml = "csrListWebServiceUrl: " + server.getUrl() + "\n";
		ExternalResourcesManager.getInstance(
				new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), dir.resolve("res").toString());
		CSRListManager csr = CSRListManager.getInstance();
		try {
			// The temporary directory is new, so no local list exists before the first lookup.
			assertFalse(csr.localFileExist());
			assertTrue(csr.doesCodeExist("486", "FI352006001"), "downloaded on first lookup");
			assertFalse(csr.doesCodeExist("486", "JC086"));
			assertTrue(csr.doesBshCodeExist("20060001"));
			assertFalse(csr.doesBshCodeExist("SDN_CSRCode"), "the dictionary identifier is no CSR");
			// The central reference is looked up by EDMO code and local id; an id listed only
			// under EDMO 486 gives null when asked under 43.
			assertEquals("20150317", csr.getCentralRefFromEdmoAndLocalId("43", "JC086"));
			assertNull(csr.getCentralRefFromEdmoAndLocalId("43", "FI352006001"));
			// a name the parser gives in several pieces (around an entity reference) is read whole
			assertTrue(csr.doesCodeExist("486", "R&D2011"));
			assertEquals("20110005", csr.getCentralRefFromEdmoAndLocalId("486", "R&D2011"));
			assertEquals("1", csr.getVersionNumber());
			assertTrue(csr.isFileUpToDate());
			assertTrue(csr.reload().startsWith("CSR file up to date"));

			// same date, other number: still up to date (only a later date counts)
			server.setVersion("1b", null);
			assertTrue(csr.isFileUpToDate());

			// a new version with a new entry: reload downloads it and the next lookup reparses
			Files.writeString(data, Files.readString(data).replace("</CodeListDictionary>",
					"<codeEntry><CodeDefinition gml:id=\"n\"><gml:identifier codeSpace=\"SeaDataNet\">20240077</gml:identifier>"
							+ "<gml:name codeSpace=\"EDMO\">486_FI352024001</gml:name></CodeDefinition></codeEntry></CodeListDictionary>"));
			// A later version date is what makes the local list out of date, unlike the change of
			// number alone above.
			server.setVersion("2", "2024-06-01");
			assertFalse(csr.isFileUpToDate());
			// isFileUpToDate does not download: the old local list keeps answering until reload is
			// called.
			assertFalse(csr.doesCodeExist("486", "FI352024001"), "not downloaded yet");
			String res = csr.reload();
			// The reload message gives the new version number after "-> ".
			assertTrue(res.startsWith("CSR file updated") && res.contains("-> 2 "), res);
			assertEquals("20240077", csr.getCentralRefFromEdmoAndLocalId("486", "FI352024001"));
			// After the download the same version is current, so a second reload reports up to
			// date with the number 2.
			assertTrue(csr.reload().startsWith("CSR file up to date : 2 "));

			// server gone: the check fails, the local list still answers
			server.stop();
			// reload needs the server to read the current version, so it throws ConnectException
			// instead of returning a message.
			assertThrows(ConnectException.class, csr::reload);
			assertTrue(csr.doesCodeExist("486", "FI352024001"));
		} finally {
			// Stopping in finally releases the port even when an assertion above fails.
			server.stop();
		}
	}

}
