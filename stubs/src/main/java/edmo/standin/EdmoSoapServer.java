/*
 * Stand-in for the EDMO SOAP web service of SeaDataNet (http://seadatanet.maris2.nl/ws/ws_edmo.asmx),
 * which cannot be reached from here. It listens on loopback and answers the SOAP 1.1 operation
 * ws_edmo_get_list with the organisations XML built from a data file (by default organisations.txt
 * next to this class): a tab-separated table whose header line holds the element names.
 */
package edmo.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The EDMO service: POST a SOAP envelope whose body is {@code ws_edmo_get_list} to {@link #getUrl()};
 * the data file is read again for every request.
 */
public class EdmoSoapServer {

	private static final Logger logger = LogManager.getLogger(EdmoSoapServer.class);

	private static final String NAMESPACE = "http://seadatanet.maris2.nl/ws_edmo/";
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String PATH = "/ws/ws_edmo.asmx";

	private final URL dataFile;
	private final HttpServer httpServer;

	/**
	 * Starts the service on the loopback interface (port 0 takes a free port), answering from the
	 * given data file.
	 */
	public EdmoSoapServer(int port, URL dataFile) throws IOException {
		this.dataFile = dataFile;
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpServer.createContext(PATH, this::handle);
		httpServer.start();
		logger.info("EDMO stand-in listening at " + getUrl());
	}

	/**
	 * Address of the service.
	 */
	public String getUrl() {
		return "http://" + httpServer.getAddress().getHostString() + ":" + httpServer.getAddress().getPort() + PATH;
	}

	/**
	 * Stops the service.
	 */
	public void stop() {
		httpServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try (InputStream in = exchange.getRequestBody()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(in);
			Node body = request.getDocumentElement().getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			Node operation = body == null ? null : firstElement(body.getFirstChild());
			if (operation != null && NAMESPACE.equals(operation.getNamespaceURI()) && "ws_edmo_get_list".equals(operation.getLocalName())) {
				answer = envelope(organisationsXml(), false);
			} else {
				status = 500;
				answer = envelope("Server did not recognize the request element "
						+ (operation == null ? "(none)" : operation.getNodeName()), true);
			}
		} catch (Exception e) {
			logger.error("EDMO stand-in failed", e);
			status = 500;
			answer = envelope(String.valueOf(e.getMessage()), true);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Node firstElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return node;
	}

	/**
	 * The organisations XML: one Organisation element per data line, one child per column.
	 */
	String organisationsXml() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Organisations");
		doc.appendChild(root);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(dataFile.openStream(), StandardCharsets.UTF_8))) {
			String[] names = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] values = line.split("\t", -1);
				if (names == null) {
					names = values;
					continue;
				}
				Element organisation = doc.createElement("Organisation");
				root.appendChild(organisation);
				for (int i = 0; i < names.length; i++) {
					Element child = doc.createElement(names[i]);
					child.setTextContent(i < values.length ? values[i] : "");
					organisation.appendChild(child);
				}
			}
		}
		return toText(doc, true);
	}

	/**
	 * A SOAP 1.1 envelope whose body holds the ws_edmo_get_list answer, or a soap:Fault with the
	 * given text.
	 */
	private static String envelope(String text, boolean fault) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().newDocument();
			Element body = doc.createElementNS(SOAP_NS, "soap:Body");
			doc.appendChild(doc.createElementNS(SOAP_NS, "soap:Envelope")).appendChild(body);
			if (fault) {
				Element faultElement = (Element) body.appendChild(doc.createElementNS(SOAP_NS, "soap:Fault"));
				faultElement.appendChild(doc.createElement("faultcode")).setTextContent("soap:Client");
				faultElement.appendChild(doc.createElement("faultstring")).setTextContent(text);
			} else {
				body.appendChild(doc.createElementNS(NAMESPACE, "ws_edmo_get_listResponse"))
						.appendChild(doc.createElementNS(NAMESPACE, "ws_edmo_get_listResult")).setTextContent(text);
			}
			return toText(doc, false);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toText(Document doc, boolean indent) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Runs the stand-in until the process is stopped: {@code EdmoSoapServer [port [dataFile]]},
	 * port 0 (the default) taking a free port.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		URL data = args.length > 1 ? new java.io.File(args[1]).toURI().toURL() : EdmoSoapServer.class.getResource("organisations.txt");
		System.out.println(new EdmoSoapServer(port, data).getUrl());
	}
}
