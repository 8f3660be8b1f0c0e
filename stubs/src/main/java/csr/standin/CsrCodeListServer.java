/*
 * Stand-in for the SeaDataNet CSR code-list file server (the ISO code list csrCodeList.xml published
 * on the BSH web site), which cannot be reached from here. It listens on loopback and serves the
 * code list read from a data file (by default csrCodeList.xml next to this class), with its version
 * number and date replaced by those given to setVersion, so that a new list version can be published.
 */
package csr.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The CSR code-list server: GET {@link #getUrl()} returns the code list; the data file is read again
 * for every request.
 */
public class CsrCodeListServer {

	private static final Logger logger = LogManager.getLogger(CsrCodeListServer.class);

	private static final String GMX_NS = "http://www.isotc211.org/2005/gmx";
	private static final String GCO_NS = "http://www.isotc211.org/2005/gco";
	private static final String PATH = "/isoCodelists/sdnCodelists/csrCodeList.xml";

	private final URL dataFile;
	private final HttpServer httpServer;
	private volatile String versionNumber;
	private volatile String versionDate;

	/**
	 * Starts the server on the loopback interface (port 0 takes a free port), serving the given data file.
	 */
	public CsrCodeListServer(int port, URL dataFile) throws IOException {
		this.dataFile = dataFile;
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpServer.createContext(PATH, this::handle);
		httpServer.start();
		logger.info("CSR code-list stand-in listening at " + getUrl());
	}

	/**
	 * Address of the code list.
	 */
	public String getUrl() {
		return "http://" + httpServer.getAddress().getHostString() + ":" + httpServer.getAddress().getPort() + PATH;
	}

	/**
	 * Publishes the list under another version: number, and date as yyyy-MM-dd. Null keeps the data file's value.
	 */
	public void setVersion(String number, String date) {
		versionNumber = number;
		versionDate = date;
	}

	/**
	 * Stops the server.
	 */
	public void stop() {
		httpServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer;
		try {
			answer = codeList().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		} catch (Exception e) {
			logger.error("CSR code-list stand-in failed", e);
			status = 500;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/**
	 * The data file's code list with the version set by setVersion.
	 */
	String codeList() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc;
		try (InputStream in = dataFile.openStream()) {
			doc = factory.newDocumentBuilder().parse(in);
		}
		replace(doc, "versionNumber", "CharacterString", versionNumber);
		replace(doc, "versionDate", "Date", versionDate);
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}

	private static void replace(Document doc, String field, String gcoChild, String value) {
		if (value == null) {
			return;
		}
		Element element = (Element) doc.getElementsByTagNameNS(GMX_NS, field).item(0);
		element.getElementsByTagNameNS(GCO_NS, gcoChild).item(0).setTextContent(value);
	}

	/**
	 * Runs the stand-in until the process is stopped: {@code CsrCodeListServer [port [dataFile]]},
	 * port 0 (the default) taking a free port.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		URL data = args.length > 1 ? new File(args[1]).toURI().toURL() : CsrCodeListServer.class.getResource("csrCodeList.xml");
		System.out.println(new CsrCodeListServer(port, data).getUrl());
	}
}
