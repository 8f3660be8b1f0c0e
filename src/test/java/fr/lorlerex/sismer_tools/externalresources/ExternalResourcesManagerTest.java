/*
 * Builds one ExternalResourcesManager for the whole class from a YAML that names a local CSR
 * server and an EDMO address, then checks vocabulary lookups, that deleteAndReload empties and
 * refills the BODC directory, and how getCodeFromUrl extracts and validates a code from a URL. The
 * manager, the server and the directory are static and shared by both tests: they are set up once
 * before them and the server is stopped once after.
 */
package fr.lorlerex.sismer_tools.externalresources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import csr.standin.CsrCodeListServer;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;

/**
 * The external resources set up from a YAML configuration pointing at the loopback stand-ins.
 */
class ExternalResourcesManagerTest {
	/**
	 * The only group captures the code after /current/; http or https is accepted and the trailing
	 * slash is optional.
	 */
	private static final List<String> NVS = List.of("https?://vocab\\.nerc\\.ac\\.uk/collection/\\w+/current/(\\w+)/?");

	@TempDir
	static Path dir;
	private static CsrCodeListServer csr;
	private static ExternalResourcesManager erm;

	@BeforeAll
	static void setUp() throws Exception {
		csr = new CsrCodeListServer(0, CsrCodeListServer.class.getResource("csrCodeList.xml"));
		String yaml = "csrListWebServiceUrl: " + csr.getUrl() + "\nedmoWebServiceUrl: http://127.0.0.1:9/ws\n";
		erm = ExternalResourcesManager.getInstance(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), dir.toString());
	}

	@AfterAll
	static void tearDown() {
		csr.stop();
	}

	@Test
	void setsUpLooksUpAndDeletesAndReloads() throws Exception {
		SdnVocabularyManager vocab = erm.getSdnVocabularyManager();
		// PSALPR01 is deprecated with PSLTZZ01 as its replacement, while a current term such as
		// TEMPPR01 gives null.
		assertEquals("PSLTZZ01", vocab.getReplacedByCode("PSALPR01", "P01"));
		assertNull(vocab.getReplacedByCode("TEMPPR01", "P01"));
		assertTrue(vocab.isP01mappedToP02("MBANZZZZ", "MBAN"));

		Path bodc = dir.resolve(ExternalResourcesManager.BODC_SUBDIR_NAME);
		assertTrue(Files.exists(bodc.resolve("P01.txt")), "lists downloaded at set-up");
		// A file the manager did not download, used to show that deleteAndReload clears the
		// directory before downloading again.
		Path stray = Files.writeString(bodc.resolve("old.txt"), "x");
		erm.deleteAndReload();
		assertFalse(Files.exists(stray));
		// All seven lists must be back after the reload, not only the one checked after set-up.
		for (String list : new String[] { "P01", "P02", "P06", "P09", "L22", "L33", "C17" }) {
			assertTrue(Files.exists(bodc.resolve(list + ".txt")), list);
		}
		// The CSR list is downloaded again too, into its own subdirectory.
		assertTrue(Files.exists(dir.resolve(ExternalResourcesManager.CSR_SUBDIR_NAME).resolve("csrCodeList.xml")));

		assertEquals("06AQ", erm.getCodeFromUrl("http://vocab.nerc.ac.uk/collection/C17/current/06AQ/", NVS, "C17"));
		// A capture that is not in the named list is refused, and the message starts with the list
		// name.
		SismerToolsException e = assertThrows(SismerToolsException.class,
				() -> erm.getCodeFromUrl("http://vocab.nerc.ac.uk/collection/C17/current/XXXX/", NVS, "C17"));
		assertTrue(e.getMessage().startsWith("Invalid C17 code"), e.getMessage());
	}

	@Test
	void getCodeFromUrlRules() throws Exception {
		// without a list name the capture is returned unchecked
		assertEquals("XXXX", erm.getCodeFromUrl("http://vocab.nerc.ac.uk/collection/C17/current/XXXX/", NVS, null));
		// A URL that no pattern matches gives the "No code found" message.
		SismerToolsException none = assertThrows(SismerToolsException.class,
				() -> erm.getCodeFromUrl("http://example.org/P01/TEMPPR01", NVS, "P01"));
		assertTrue(none.getMessage().startsWith("No code found"), none.getMessage());
		// With an empty pattern list nothing can match, so this throws as well.
		assertThrows(SismerToolsException.class, () -> erm.getCodeFromUrl("SDN:P01::TEMPPR01", List.of(), "P01"));
	}
}
