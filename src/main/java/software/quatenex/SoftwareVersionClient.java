/*
 * Asks a SOAP version service about software releases and turns its XML replies into SoftwareState
 * objects. Each public method fetches an XML string through a newly created service port and
 * parses it with a lazily built DOM parser that rejects DOCTYPE declarations. It then hands the
 * document's last child to a SoftwareList and walks its SoftwareInfo entries in service order,
 * treating the first entry as the newest release. Any exception during fetching, parsing or
 * conversion becomes a SOAP_ERROR state stamped with the current time instead of being thrown. The
 * cached parser is the only state kept between calls.
 */
package software.quatenex;

import java.io.StringReader;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import software.quatenex.SoftwareState.STATE;
import software.quatenex.api.SoftwareVersionWebService;
import software.quatenex.api.SoftwareVersionWebService_Service;

import xml.SoftwareList;
import xml.fragments.SoftwareInfo;

public class SoftwareVersionClient {

	private static final String SOFTWARE_LIST_SEPARATOR = ",";

	private final URL wsdlLocation;
	/**
	 * Built on first use by getDocumentBuilder and reused for every later parse.
	 */
	private DocumentBuilder documentBuilder = null;

	public SoftwareVersionClient(URL wsdlLocation) {
		this.wsdlLocation = wsdlLocation;
	}


	/**
	 * The result is LAST_VERSION if version equals the first entry's version, OLD_VERSION if it
	 * equals a later entry's, and UNKNOWN_VERSION if it matches none. For example, entries 3.0,
	 * 2.1, 2.0 with version 2.1 give OLD_VERSION, last version 3.0, and the delivery date of 2.1.
	 * A null version makes compareTo throw, which ends as SOAP_ERROR.
	 */
	public SoftwareState getSoftwareState(String sofware, String version) {
		// TODO
		// traiter multi logiciel SOFTWARE_LIST_SEPARATOR
		SoftwareState softwareState = new SoftwareState();
		
		try {
			InputSource inputSource = new InputSource( new StringReader(getSoftwareVersionListWs(sofware)) );
			Document document = getDocumentBuilder().parse(inputSource);

			SoftwareList softwareList = new SoftwareList();
			// The last child of the document is taken as the root of the list.
			softwareList.set(document.getLastChild());
			
			// An empty list means the service does not know the software. The state, the asked
			// software name and the current time are set.
			if (softwareList.getSoftwareInfos().isEmpty()) {
				softwareState.setState(STATE.UNKNOWN_SOFTWARE);
				softwareState.setSoftware(sofware);
				softwareState.setSqlEpochMilli(Instant.now().toEpochMilli());
				
				return softwareState;
			}
			
			// the first entry is the last version
			int rank = 0;
			// The loop does not stop at a match, so if a version appears twice, the later entry's
			// state and date win.
			for (SoftwareInfo softwareInfo : softwareList.getSoftwareInfos()) {
				rank += 1;
				
				if (rank == 1) {
					softwareState.setSoftware(softwareInfo.getSoftware().getContent());
					softwareState.setLastVersion(softwareInfo.getVersion().getContent());
					// The delivered text is read as epoch milliseconds; a non-numeric value throws
					// NumberFormatException and ends as SOAP_ERROR.
					softwareState.setLastVersionSqlEpochMilli(Long.parseLong(softwareInfo.getDelivered().getContent()));
					softwareState.setDownload(softwareInfo.getDownload().getContent());
				}
				
				// This is an exact string match, so 2.1 and 2.1.0 count as different versions.
				if (softwareInfo.getVersion().getContent().compareTo(version) == 0) {
					if (rank == 1) softwareState.setState(STATE.LAST_VERSION);
					else softwareState.setState(STATE.OLD_VERSION);

					softwareState.setVersion(softwareInfo.getVersion().getContent());
					softwareState.setSqlEpochMilli(Long.parseLong(softwareInfo.getDelivered().getContent()));
				}
			}
			
			// No entry matched, so version was never set. The software name, last version and
			// download still hold the first entry's values.
			if (softwareState.getVersion() == null) {
				softwareState.setState(STATE.UNKNOWN_VERSION);
				softwareState.setVersion(version);
				softwareState.setSqlEpochMilli(Instant.now().toEpochMilli());
			}

			return softwareState;
			
		} catch (Exception e) {
			// Fields set before the failure, such as the first entry's software name, stay on the
			// returned state. getMessage may be null, and getDescription then prints "null".
			softwareState.setState(STATE.SOAP_ERROR);
			softwareState.setSoapError(e.getMessage());
			softwareState.setSqlEpochMilli(Instant.now().toEpochMilli());
						
			return softwareState;
		}
	}


	/**
	 * Every entry becomes a LAST_VERSION state whose version and last version, and whose two
	 * dates, all come from that same entry. On failure, one SOAP_ERROR state is appended after any
	 * entries already added.
	 */
	public List<SoftwareState> getLastSoftwareList() {
		List<SoftwareState> softwareStates = new ArrayList<SoftwareState>();
		try {
			InputSource inputSource = new InputSource( new StringReader(getLastSoftwareListWs()) );
			Document document = getDocumentBuilder().parse(inputSource);

			SoftwareList softwareList = new SoftwareList();
			softwareList.set(document.getLastChild());
			
			for (SoftwareInfo softwareInfo : softwareList.getSoftwareInfos()) {
				
				SoftwareState softwareState = new SoftwareState();
				softwareState.setState(STATE.LAST_VERSION);
				softwareState.setSoftware(softwareInfo.getSoftware().getContent());
				softwareState.setVersion(softwareInfo.getVersion().getContent());
				softwareState.setSqlEpochMilli(Long.parseLong(softwareInfo.getDelivered().getContent()));
				softwareState.setLastVersion(softwareInfo.getVersion().getContent());
				softwareState.setLastVersionSqlEpochMilli(Long.parseLong(softwareInfo.getDelivered().getContent()));
				softwareState.setDownload(softwareInfo.getDownload().getContent());

				softwareStates.add(softwareState);
			}
		} catch (Exception e) {
			SoftwareState softwareState = new SoftwareState();
			softwareState.setState(STATE.SOAP_ERROR);
			softwareState.setSoapError(e.getMessage());
			softwareState.setSqlEpochMilli(Instant.now().toEpochMilli());
						
			softwareStates.add(softwareState);
		}

		return softwareStates;
	}


	/**
	 * Returns one state per version of the given software, each marked LAST_VERSION with last
	 * version equal to its own version. The last-version date of every state is the first entry's
	 * delivery date. An empty reply gives an empty list, and a failure appends one SOAP_ERROR
	 * state.
	 */
	public List<SoftwareState> getSoftwareVersionList(String sofware) {
		List<SoftwareState> softwareStates = new ArrayList<SoftwareState>();
		try {
			InputSource inputSource = new InputSource( new StringReader(getSoftwareVersionListWs(sofware)) );
			Document document = getDocumentBuilder().parse(inputSource);

			SoftwareList softwareList = new SoftwareList();
			softwareList.set(document.getLastChild());

			// delivery date of the first (last) version, shared by all entries
			long lastSqlEpochMilli = -1L;
			for (SoftwareInfo softwareInfo : softwareList.getSoftwareInfos()) {

				SoftwareState softwareState = new SoftwareState();
				softwareState.setState(STATE.LAST_VERSION);
				softwareState.setSoftware(softwareInfo.getSoftware().getContent());
				softwareState.setVersion(softwareInfo.getVersion().getContent());
				softwareState.setSqlEpochMilli(Long.parseLong(softwareInfo.getDelivered().getContent()));
				softwareState.setLastVersion(softwareInfo.getVersion().getContent());
				// -1 means not yet read, so only the first entry's date is kept; a delivered value
				// of exactly -1 would be replaced by the next entry's.
				if (lastSqlEpochMilli == -1L) {
					lastSqlEpochMilli = Long.parseLong(softwareInfo.getDelivered().getContent());
				}
				softwareState.setLastVersionSqlEpochMilli(lastSqlEpochMilli);
				softwareState.setDownload(softwareInfo.getDownload().getContent());

				softwareStates.add(softwareState);
			}
		} catch (Exception e) {
			SoftwareState softwareState = new SoftwareState();
			softwareState.setState(STATE.SOAP_ERROR);
			softwareState.setSoapError(e.getMessage());
			softwareState.setSqlEpochMilli(Instant.now().toEpochMilli());

			softwareStates.add(softwareState);
		}

		return softwareStates;
	}


	/**
	 * An unsupported feature makes setFeature throw ParserConfigurationException, which callers
	 * turn into SOAP_ERROR.
	 */
	private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		if (documentBuilder == null) {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			// With this feature on, any document carrying a DOCTYPE declaration fails to parse.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilderFactory.setExpandEntityReferences(false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		}

		return documentBuilder;
	}


	/**
	 * A new service and port are created from the WSDL location on every call; the returned XML
	 * text is parsed by the caller.
	 */
	private String getLastSoftwareListWs() throws Exception {
		SoftwareVersionWebService_Service service = new SoftwareVersionWebService_Service(wsdlLocation);
		SoftwareVersionWebService port = service.getSoftwareVersionWebServicePort();

		return port.getLastSoftwareList();
	}

	/**
	 * Same lookup as getLastSoftwareListWs, but asks for every version of the named software.
	 */
	private String getSoftwareVersionListWs(String software) throws Exception {
		SoftwareVersionWebService_Service service = new SoftwareVersionWebService_Service(wsdlLocation);
		SoftwareVersionWebService port = service.getSoftwareVersionWebServicePort();

		return port.getSoftwareVersionList(software);
	}

}
