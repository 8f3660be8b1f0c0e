/*
 * Checks that configuring ExternalResourcesManager hands EdmoService the EDMO web-service address
 * from the YAML, and that the organisations it fetches from a local SOAP server are written to
 * edmoOrganisations.xml under an EDMO subdirectory of the local directory.
 */
package fr.lorlerex.sismer_tools.edmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edmo.standin.EdmoSoapServer;
import fr.lorlerex.seadatanet.edmo.EdmoService;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

/**
 * The external resources hand EDMO their local directory and the configured web service.
 */
class EdmoManagerTest {

	@Test
	void edmoUsesLocalDirectoryAndConfiguredUrl(@TempDir Path dir) throws Exception {
		EdmoSoapServer server = new EdmoSoapServer(0, EdmoSoapServer.class.getResource("organisations.txt"));
		try {
			String yaml = "csrListWebServiceUrl: http://127.0.0.1:1/csrCodeList.xml\nedmoWebServiceUrl: " + server.getUrl() + "\n";
			ExternalResourcesManager.getInstance(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8)), dir.toString());
			assertEquals(server.getUrl(), EdmoService.get().getWebserviceUrl());
			// getOrganizations is called for its side effect: the file it writes is read back
			// next.
			EdmoService.get().getOrganizations();
			assertTrue(Files.readString(dir.resolve("EDMO").resolve("edmoOrganisations.xml")).contains("<n_code>43</n_code>"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
