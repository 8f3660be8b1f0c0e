/*
 * Fetches the organisations table from a local server through EdmoService, checks the parsed
 * Organisation fields and the XML copy it saves, and has a second JVM read that copy back without
 * the server. It then appends a row to the served table and refreshes. The server is stopped in
 * finally, so a failed assertion does not leave it running.
 */
package fr.lorlerex.seadatanet.edmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edmo.standin.EdmoSoapServer;
import fr.lorlerex.seadatanet.edmo.model.Organisation;

/**
 * The EDMO organisations from the web service (stand-in on loopback), kept in a local copy.
 */
class EdmoServiceTest {

	@Test
	void readsSavesReadsBackAndRefreshes(@TempDir Path dir) throws Exception {
		Path data = dir.resolve("organisations.txt");
		Files.copy(EdmoSoapServer.class.getResourceAsStream("organisations.txt"), data);
		EdmoSoapServer server = new EdmoSoapServer(0, data.toUri().toURL());
		try {
			EdmoService edmo = EdmoService.get();
			// The EDMO directory does not exist yet; the file check below shows it is created when
			// the copy is saved.
			Path local = dir.resolve("EDMO").resolve("edmo.xml");
			edmo.setLocalXmlFileLocation(local);
			edmo.setWebserviceUrl(server.getUrl());

			Map<Integer, Organisation> organisations = edmo.getOrganizations();
			assertEquals(2, organisations.size());
			Organisation centre = organisations.get(486);
			assertEquals("Example Marine Data Centre", centre.getName());
			assertEquals("Centre de Données Marines d'Exemple", centre.getNativeName());
			assertEquals("Lorient", centre.getCity());
			assertEquals(-3.367, centre.getLongitude());
			// An empty cell in the table gives null, not an empty string.
			assertNull(centre.getState(), "empty element");
			assertEquals("Liverpool", organisations.get(43).getCity());
			assertTrue(Files.readString(local).contains("<n_code>486</n_code>"));

			// a new process reads the local copy, with no server at its address
			Process readBack = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), ReadBack.class.getName(), local.toString())
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// A child process is used because EdmoService.get() hands out one instance per JVM,
			// and that instance already holds the organisations here. Its stderr is discarded so
			// that stdout holds just the printed line, which is read to the end before waitFor.
			String out = new String(readBack.getInputStream().readAllBytes(), "UTF-8").trim();
			assertEquals(0, readBack.waitFor());
			assertEquals("2 " + centre.getName(), out);

			// Appends one tab-separated row with code 1051 and mostly empty cells;
			// refreshOrganisations must pick it up and rewrite the local copy.
			Files.writeString(data, "1051\tTest organisation\t\t\tHamburg\t\t\tGermany\t\t\t\t\t53.5\t10\n", StandardOpenOption.APPEND);
			edmo.refreshOrganisations();
			assertEquals("Hamburg", edmo.getOrganizations().get(1051).getCity());
			assertTrue(Files.readString(local).contains("<n_code>1051</n_code>"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Another caller: prints the number of organisations and the name of 486 read from the local
	 * copy given as argument.
	 */
	public static class ReadBack {
		/**
		 * args[0] is the XML copy; a missing entry for 486 would throw and give a non-zero exit,
		 * which the parent test checks along with the output.
		 */
		public static void main(String[] args) {
			EdmoService edmo = EdmoService.get();
			edmo.setLocalXmlFileLocation(Paths.get(args[0]));
			edmo.setWebserviceUrl("http://127.0.0.1:1/ws/ws_edmo.asmx");
			Map<Integer, Organisation> organisations = edmo.getOrganizations();
			System.out.println(organisations.size() + " " + organisations.get(486).getName());
		}
	}
}
