/*
 * Checks SoftwareVersionClient against a SOAP server started on loopback and reached through its
 * WSDL address: the state reported for the newest version, an older one, an unlisted version and
 * an unlisted software, the version lists read from the server's data file, and the SOAP_ERROR
 * state once the server is gone. One server and client are shared by the class; the last test
 * starts and stops its own server so the shared one stays up.
 */
package software.quatenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.quatenex.SoftwareState.STATE;
import software.quatenex.standin.SoftwareVersionServer;

/**
 * The software version check through the WSDL of the loopback stand-in, which answers from its
 * software-versions.txt.
 */
class SoftwareVersionClientTest {

	private static SoftwareVersionServer server;
	private static SoftwareVersionClient client;

	@BeforeAll
	static void start() throws IOException {
		server = SoftwareVersionServer.start(0);
		// The client is built from the WSDL address, so the server has to be started first.
		client = new SoftwareVersionClient(server.getWsdlUrl());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void newestVersionIsUpToDate() {
		SoftwareState state = client.getSoftwareState("sdn-checker", "1.2.0");
		assertEquals(STATE.LAST_VERSION, state.getState());
		assertEquals("sdn-checker 1.2.0 is up-to-date", state.getDescription());
	}

	@Test
	void olderVersionNamesTheNewest() {
		// 3.4 was delivered 2024-11-28T23:30Z, already the 29th in Paris; the link holds an '&'
		SoftwareState state = client.getSoftwareState("sdn-converter", "3.3");
		assertEquals(STATE.OLD_VERSION, state.getState());
		// The description names the used version and its day, then the newest version, its day and
		// its download link, over three lines.
		assertEquals("You use an old version of sdn-converter 3.3 (2024-02-05)\nThe last version 3.4 (2024-11-29) is available at \n"
				+ "https://downloads.example/get?tool=sdn-converter&v=3.4", state.getDescription());
	}

	@Test
	void unlistedVersionAndSoftware() {
		SoftwareState state = client.getSoftwareState("sdn-checker", "1.3.0");
		// A version the server does not list for a known software is UNKNOWN_VERSION, and the
		// state still carries the newest version.
		assertEquals(STATE.UNKNOWN_VERSION, state.getState());
		assertEquals("1.3.0", state.getVersion());
		assertEquals("1.2.0", state.getLastVersion());
		state = client.getSoftwareState("sdn-plotter", "1.0");
		assertEquals(STATE.UNKNOWN_SOFTWARE, state.getState());
		// The description of an unknown software names the service and, after it, its address.
		assertTrue(state.getDescription().startsWith("sdn-plotter is unversioned in soap web service (SoftwareVersionWebService) at "));
	}

	@Test
	void listsHoldTheDataFile() {
		List<SoftwareState> versions = client.getSoftwareVersionList("sdn-checker");
		// Versions come newest first.
		assertEquals(List.of("1.2.0", "1.1.0", "1.0.0"), versions.stream().map(SoftwareState::getVersion).toList());
		assertEquals("2022-03-14", versions.get(2).getDay());
		// Each entry carries the day of the newest version besides its own day.
		assertEquals("2024-06-03", versions.get(2).getLastVersionDay());
		// An unknown software gives an empty list, not an error.
		assertTrue(client.getSoftwareVersionList("sdn-plotter").isEmpty());

		List<SoftwareState> last = client.getLastSoftwareList();
		// One entry per software holding its newest version, in the order the server gives, here
		// sdn-converter first.
		assertEquals(List.of("sdn-converter 3.4", "sdn-checker 1.2.0"),
				last.stream().map(s -> s.getSoftware() + " " + s.getVersion()).toList());
		assertEquals("https://downloads.example/sdn-checker/1.2.0.zip", last.get(1).getDownload());
	}

	@Test
	void serviceDownGivesSoapError() throws IOException {
		SoftwareVersionServer down = SoftwareVersionServer.start(0);
		SoftwareVersionClient downClient = new SoftwareVersionClient(down.getWsdlUrl());
		// Stopped after the client is made and before any call, so every request below gets no
		// answer.
		down.stop();

		SoftwareState state = downClient.getSoftwareState("sdn-checker", "1.2.0");
		// The failure is kept in the state as a SOAP_ERROR with its error instead of being thrown.
		assertEquals(STATE.SOAP_ERROR, state.getState());
		assertNotNull(state.getSoapError());
		List<SoftwareState> last = downClient.getLastSoftwareList();
		// The list call likewise gives a single SOAP_ERROR entry instead of throwing.
		assertEquals(1, last.size());
		assertEquals(STATE.SOAP_ERROR, last.get(0).getState());
	}
}
