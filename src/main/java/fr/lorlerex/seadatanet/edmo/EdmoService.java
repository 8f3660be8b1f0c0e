package fr.lorlerex.seadatanet.edmo;

import fr.lorlerex.seadatanet.edmo.model.Organisation;
import fr.lorlerex.seadatanet.edmo.utils.StringUtil;
import fr.lorlerex.seadatanet.edmo.utils.TypeUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EdmoService {

	private static final Logger log = LoggerFactory.getLogger(EdmoService.class);

	/**
	 * Created during class initialisation, so a failure in the constructor surfaces as an error on
	 * first use of the class.
	 */
	private static final EdmoService instance = new EdmoService();

	private Path localXmlFile = null;
	private Map<Integer, Organisation> organizations = null;

	private String webserviceUrl;

	private EdmoService() {

		try {
			webserviceUrl = new Edmo_webserviceStub()._getServiceClient().getOptions().getTo().getAddress();

			// make sure that https is used
			webserviceUrl = webserviceUrl.replaceFirst("http://", "https://");

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static EdmoService get() {
		return instance;
	}

	/**
	 * Parse organization xml into java objects.
	 * @param xml
	 * @param consumer
	 */
	private static void readOrganizationsXml(InputStream xml, Consumer<Organisation> consumer) {

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();

			parser.parse(xml, new DefaultHandler() {

				Organisation current = null;
				String currentChars;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

					if (qName.equals("Organisation")) {
						current = new Organisation();
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					if (currentChars == null) {
						currentChars = "";
					}
					// SAX may deliver one element's text in several chunks, so they are appended
					// until the end tag is reached.
					currentChars += new String(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {

					if (qName.equals("Organisations")) {

						// root element, nothing to do
						return;

					} else if (qName.equals("Organisation")) {

						// an organization has been parsed, pass it to the consumer
						consumer.accept(current);

					} else {

						// this is an organization attribute

						String propName = StringUtil.snakeToCamel(qName);
						try {
							// Each child element names an Organisation property; the value is set
							// only when conversion yields non-null.
							Object value = TypeUtil.convert(currentChars, TypeUtil.getPropertyType(Organisation.class, propName));
							if (value != null) {
								TypeUtil.setProperty(current, propName, value);
							}
						} catch (Exception e) {
							// Wrapped with the property name so a failure points to the element
							// that caused it.
							throw new RuntimeException("for property '" + propName + "'", e);
						}
					}

					// Cleared after every end tag so the next element starts empty; an element
					// with no text passes null to the converter.
					currentChars = null;
				}
			});

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<Integer, Organisation> readOrganisations(InputStream is) {

		Map<Integer, Organisation> map = new HashMap<>();
		readOrganizationsXml(is, organisation -> {
			// Keyed by NCode; a later organisation with the same code replaces the earlier one.
			map.put(organisation.getNCode(), organisation);
		});

		// Read-only, since the same map is cached and handed to every caller.
		return Collections.unmodifiableMap(map);
	}

	private String callWebService() {

		try {
			Edmo_webserviceStub client = new Edmo_webserviceStub();
			// A new stub per call, pointed at the current url so setWebserviceUrl takes effect.
			client._getServiceClient().getOptions().getTo().setAddress(webserviceUrl);

			log.info("invoking webservice " + webserviceUrl);
			Edmo_webserviceStub.Ws_edmo_get_listResponse response = client.ws_edmo_get_list(new Edmo_webserviceStub.Ws_edmo_get_list());
			return response.getWs_edmo_get_listResult();

		} catch (Exception e) {
			String msg = "invocation of webservice " + webserviceUrl + " failed";
			log.error(msg, e);
			throw new RuntimeException(msg, e);
		}
	}

	/**
	 * Specify the location of the local xml file where organizations will be stored as xml and fetched later on.
	 * @param localXmlFile
	 */
	public void setLocalXmlFileLocation(Path localXmlFile) {

		// sanity checks
		if (!Files.exists(localXmlFile)) {
			// if the file does not exist, then make sure that the directory to it exists
			Path parent = localXmlFile.toAbsolutePath().getParent();
			// Only the directory is created; the file itself appears on the first write.
			if (!Files.isDirectory(parent)) {
				try {
					Files.createDirectories(parent);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}

		// we can now assume that the location is valid
		this.localXmlFile = localXmlFile;
		log.info("Local xml file set to " + localXmlFile.toAbsolutePath());
	}

	public void setWebserviceUrl(String webserviceUrl) {

		if (webserviceUrl != null) {
			this.webserviceUrl = webserviceUrl;
		} else {
			try {
				// Unlike the constructor, no http to https rewrite is applied here.
				this.webserviceUrl = new Edmo_webserviceStub()._getServiceClient().getOptions().getTo().getAddress();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		log.info("webservice url set to " + this.webserviceUrl);
	}

	public String getWebserviceUrl() {
		return webserviceUrl;
	}

	public Map<Integer, Organisation> getOrganizations() {

		// Cached after the first load; later calls touch neither file nor web service until
		// refreshOrganisations.
		if (organizations != null) {
			return organizations;
		}

		// try to read the local file, if it exists
		if (localXmlFile != null && Files.isRegularFile(localXmlFile)) {
			try {
				String fileData = new String(Files.readAllBytes(localXmlFile), StandardCharsets.UTF_8);
				// A blank file, or one that fails to read or parse, falls back to the web service.
				if (!StringUtil.isBlank(fileData)) {
					log.info("reading form local xml file");
					organizations = readOrganisations(new ByteArrayInputStream(fileData.getBytes(StandardCharsets.UTF_8)));
					return organizations;
				}
			} catch (Exception e) {
				log.error("local xml file could not be read", e);
			}
		}

		// local file could not be read, read content from webservice
		String xml = callWebService();

		// parse xml
		log.info("reading xml from edmo webservice");
		organizations = readOrganisations(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		// save local copy
		if (localXmlFile != null) {
			try {
				// A failed write is only logged; the parsed organisations are still returned.
				Files.write(localXmlFile, xml.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				log.error("could not write to local xml file", e);
			}
		}

		return organizations;
	}

	/**
	 * Force the read of the organizations from the webservice even if a local copy exists.
	 */
	public void refreshOrganisations() {

		if (localXmlFile == null) {
			throw new IllegalStateException("The path to a local xml file where data would be stored has not been set, " +
					"call setLocalXmlFileLocation() first");
		}

		// call the webservice
		String xml = callWebService();

		// save local copy
		try {
			// The file is written before parsing, so a parse failure leaves the new xml on disk
			// and the previous map in memory.
			Files.write(localXmlFile, xml.getBytes(StandardCharsets.UTF_8));
			this.organizations = readOrganisations(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new RuntimeException("could not write to local xml file", e);
		}
	}
}
