/*
 * Stand-in for the remote SOAP service SoftwareVersionWebService (http://www.software-versions.example/
 * SoftwareVersionSoap/SoftwareVersionWebService), which cannot be reached from here. It publishes the
 * project's own service interface with JAX-WS on loopback (WSDL at ?wsdl) and answers from the data
 * file software-versions.txt next to this class.
 */
package software.quatenex.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Endpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import software.quatenex.api.SoftwareVersionWebService;

/**
 * The version service: getSoftwareVersionList gives the versions of one software, newest first,
 * getLastSoftwareList the newest version of each software, as a softwareList XML text.
 */
@WebService(endpointInterface = "software.quatenex.api.SoftwareVersionWebService", targetNamespace = "http://ws/",
		serviceName = "SoftwareVersionWebService", portName = "SoftwareVersionWebServicePort")
public class SoftwareVersionServer implements SoftwareVersionWebService {

	private static final Logger logger = LogManager.getLogger(SoftwareVersionServer.class);

	private static final String PATH = "/SoftwareVersionSoap/SoftwareVersionWebService";

	/** software, version, delivered (epoch ms as text), download; newest first */
	private final List<String[]> versions = new ArrayList<String[]>();

	private HttpServer httpServer = null;

	private SoftwareVersionServer() throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				SoftwareVersionServer.class.getResourceAsStream("software-versions.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(";", 4);
				fields[2] = String.valueOf(Instant.parse(fields[2]).toEpochMilli());
				versions.add(fields);
			}
		}
		versions.sort(Comparator.comparingLong((String[] v) -> Long.parseLong(v[2])).reversed());
	}

	/**
	 * Publishes the service on the loopback interface, port 0 taking a free port.
	 */
	public static SoftwareVersionServer start(int port) throws IOException {
		SoftwareVersionServer server = new SoftwareVersionServer();
		server.httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		Endpoint.create(server).publish(server.httpServer.createContext(PATH));
		server.httpServer.start();
		logger.info("SoftwareVersionWebService stand-in at " + server.getWsdlUrl());
		return server;
	}

	/**
	 * The WSDL address to give SoftwareVersionClient.
	 */
	public URL getWsdlUrl() throws IOException {
		return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), httpServer.getAddress().getPort(), PATH + "?wsdl");
	}

	/**
	 * Stops answering at once.
	 */
	public void stop() {
		httpServer.stop(0);
	}

	@Override
	public String getSoftwareVersionList(String software) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] version : versions) {
			if (version[0].equals(software)) {
				list.add(version);
			}
		}
		return toXml(list);
	}

	@Override
	public String getLastSoftwareList() {
		Map<String, String[]> last = new LinkedHashMap<String, String[]>();
		for (String[] version : versions) {
			last.putIfAbsent(version[0], version);
		}
		return toXml(new ArrayList<String[]>(last.values()));
	}

	private static String toXml(List<String[]> list) {
		String[] names = {"software", "version", "delivered", "download"};
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("softwareList");
			document.appendChild(root);
			for (String[] version : list) {
				Element info = document.createElement("softwareInfo");
				root.appendChild(info);
				for (int i = 0; i < names.length; i++) {
					Element element = document.createElement(names[i]);
					element.setTextContent(version[i]);
					info.appendChild(element);
				}
			}
			StringWriter writer = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the stand-in until the process ends and prints its WSDL address: args[0] is the port (0 or
	 * none for a free one).
	 */
	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getWsdlUrl());
	}
}
