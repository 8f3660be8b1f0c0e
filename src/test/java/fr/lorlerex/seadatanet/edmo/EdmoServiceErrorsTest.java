/*
 * Drives the one EdmoService instance through three ordered steps against a local server that
 * serves the organisations table in data, with the XML copy kept in local. The first step fetches
 * because the copy is blank. The second breaks the table and checks that the organisations already
 * held survive a failed refresh, and the third stops the server. Each step relies on the state the
 * previous one left, so the order annotations must stay.
 */
package fr.lorlerex.seadatanet.edmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import edmo.standin.EdmoSoapServer;

/**
 * Error paths of the EDMO service: a blank local copy, an element that is no Organisation property,
 * an unreachable web service. One EdmoService per JVM, so the steps run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EdmoServiceErrorsTest {

	@TempDir
	static Path dir;
	static Path data;
	static Path local;
	static EdmoSoapServer server;

	@BeforeAll
	static void start() throws Exception {
		data = dir.resolve("organisations.txt");
		Files.copy(EdmoSoapServer.class.getResourceAsStream("organisations.txt"), data);
		server = new EdmoSoapServer(0, data.toUri().toURL());
		local = dir.resolve("edmo.xml");
		// Whitespace only, so the copy cannot be parsed and the first getOrganizations call has to
		// go to the service and rewrite it.
		Files.writeString(local, " \n");
		EdmoService.get().setLocalXmlFileLocation(local);
		EdmoService.get().setWebserviceUrl(server.getUrl());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	@Order(1)
	void blankLocalCopyIsFetchedAgain() throws Exception {
		assertEquals("Lorient", EdmoService.get().getOrganizations().get(486).getCity());
		assertTrue(Files.readString(local).contains("<n_code>486</n_code>"));
	}

	@Test
	@Order(2)
	void unknownElementFailsAndKeepsOrganisations() throws Exception {
		// Adds an acronym column to the header line and a value to the row ending in -3.367, so
		// the table holds an element that Organisation has no property for.
		Files.writeString(data, Files.readString(data).replace("longitude\n", "longitude\tacronym\n").replace("-3.367\n", "-3.367\tEMDC\n"));
		RuntimeException e = assertThrows(RuntimeException.class, () -> EdmoService.get().refreshOrganisations());
		String messages = "";
		// The property name sits in a nested cause, so the messages of the whole cause chain are
		// joined before searching.
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages += t.getMessage() + "\n";
		}
		assertTrue(messages.contains("for property 'acronym'"), messages);
		// Still the two organisations fetched in step 1, not an empty map.
		assertEquals(2, EdmoService.get().getOrganizations().size());
	}

	@Test
	@Order(3)
	void unreachableServiceFails() {
		server.stop();
		RuntimeException e = assertThrows(RuntimeException.class, () -> EdmoService.get().refreshOrganisations());
		assertEquals("invocation of webservice " + server.getUrl() + " failed", e.getMessage());
	}
}
