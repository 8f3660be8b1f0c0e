/*
 * Keeps one shared local copy of a code list XML file, fetches it from a configured web address
 * when absent or outdated, and answers code lookups from it. Creation reads only the version
 * number and date, and only if the file already exists. The full parse by CSRListHandler is
 * deferred until the first lookup and redone after isFileUpToDate finds a newer online date,
 * because that clears the parsed flag. reload ties these together: download if missing, compare
 * dates, re-download and re-read the version. Callers must first obtain the instance through the
 * two-argument getInstance.
 */
package fr.lorlerex.sismer_tools.csr;

import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CSRListManager {
	
	/** logger */
	private static Logger logger = LogManager.getLogger(CSRListManager.class);
	private ExternalResourcesManager erm;

	public String CSRCodeListFileName = "csrCodeList.xml";

	protected String link = "http://seadata.bsh.de/isoCodelists/sdnCodelists/" + CSRCodeListFileName;

	private static CSRListManager instance;

	private String localXMLFilePath;
	private String versionNumber;
	private Date versionDate;

	private CSRListHandler handler;

	private boolean isHandlerParsed = false;
	/**
	 * Version dates must match yyyy-MM-dd; other text fails with ParseException.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	private CSRListManager(String localCSRDirectory, ExternalResourcesManager erm) throws MalformedURLException, IOException {
		this.erm = erm;
		localXMLFilePath = Paths.get(localCSRDirectory, CSRCodeListFileName).toString();
		// Passing false means a missing file leaves the version fields null instead of triggering
		// a download at construction.
		parseVersion(false);
	}

	public static CSRListManager getInstance(String localCSRDirectory, ExternalResourcesManager erm) throws MalformedURLException,
			IOException {

		// Only the first call builds the instance; a directory and manager passed on later calls
		// are ignored.
		if (null == instance) {
			instance = new CSRListManager(localCSRDirectory, erm);
		}

		return instance;
	}

	public static CSRListManager getInstance() {

		if (null == instance) {
			// Without an earlier initialising call this only logs and returns null.
			logger.error("For first call, use getInstance(String localXMLFilePath) method");
		}

		return instance;
	}

	private void downloadFile() throws MalformedURLException, IOException {
		// Fetches from the address in the configuration and writes it to the local path, replacing
		// any existing copy.
		FileUtils.copyURLToFile(new URL(erm.getConfig().getCsrListWebServiceUrl()), new File(localXMLFilePath));
	}

	public boolean localFileExist() {
		return (new File(localXMLFilePath).exists());
	}

	public String getLocalFilePath() {
		return localXMLFilePath;
	}

	public void checkAndDownloadIfNeeded() throws MalformedURLException, IOException {

		File xmlFile = new File(localXMLFilePath);

		if (!xmlFile.exists()) {
			logger.info("file " + localXMLFilePath + " has not been found. Download it from the web. This can take several minutes.");
			downloadFile();
		}
	}

	public int getCodesSize() {
		// Returns -1 until a full parse has succeeded, so callers can tell an unread list from an
		// empty one.
		return (handler != null && isHandlerParsed) ? handler.getCodes().size() : -1;
	}

	public boolean doesBshCodeExist(String bshCode) throws MalformedURLException, IOException {
		// Lookups parse lazily: the first call, or the first after the parsed flag was cleared,
		// reads the whole file.
		if (handler == null || !isHandlerParsed) {
			parseAll();
		}

		return handler.getBshCodes().contains(bshCode);
	}

	public boolean doesCodeExist(String edmo, String csrCode) throws MalformedURLException, IOException {
		if (handler == null || !isHandlerParsed) {
			parseAll();
		}

		// Pairs are joined with an underscore, e.g. edmo "1234" and code "AB" are found only if
		// "1234_AB" was read as an EDMO name.
		return handler.getCodes().contains(edmo + "_" + csrCode);
	}

	/**
	 * Downloads the file if it is absent, then parses it completely. A read or parse error is
	 * thrown as an IOException and leaves the parsed flag false, so the next lookup tries again.
	 */
	private void parseAll() throws MalformedURLException, IOException {
		checkAndDownloadIfNeeded();

		SAXParserFactory factory;
		try {
			factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			handler = new CSRListHandler();
			parser.parse(localXMLFilePath, handler);

			versionNumber = handler.getVersionNumber();

			try {
				// A malformed date is only printed, and versionDate keeps its earlier value.
				versionDate = df.parse(handler.getVersionDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// remove useless code
			int index = handler.getBshCodes().indexOf("SDN_CSRCode");
			if (index != -1) {
				// remove(int) drops only the first occurrence of that entry.
				handler.getBshCodes().remove(index);
			}

			setHandlerParsed(true);
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (SAXException e) {
			throw new IOException(e);
		} catch (IOException e) {
			throw e;
		}

	}

	private void parseVersion(boolean downloadIfNeeded) throws MalformedURLException, IOException {
		if (!localFileExist()) {
			if (!downloadIfNeeded) {
				return;
			}
			checkAndDownloadIfNeeded();
		}

		// The version-only handler reports completion by throwing a SAXException whose message
		// equals END_PARSING; the catch below relies on that.
		CSRListHandlerVersionNumber handler = new CSRListHandlerVersionNumber();
		SAXParserFactory factory;

		try {
			factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser;

			parser = factory.newSAXParser();
			parser.parse(localXMLFilePath, handler);
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// Here that exception is the expected outcome: only with this message are the version
			// values taken. Any other SAX failure is printed, and a parse that ends without the
			// exception sets nothing.
			if (e.getMessage().equals(CSRListHandlerVersionNumber.END_PARSING)) {

				versionNumber = handler.getVersionNumber();

				try {
					versionDate = df.parse(handler.getVersionDate());
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				logger.debug("CSR date: " + handler.getVersionDate());
				logger.debug("CSR version: " + versionNumber);
			}
			else {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public boolean isFileUpToDate() throws Exception {
		try{
			// A missing local date, for example because the file was absent at construction,
			// counts as outdated without contacting the server.
			if(versionDate == null) {
				return false;
			}

			String url = erm.getConfig().getCsrListWebServiceUrl();
			URL linkURL = new URL(url);
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	
			SAXParser parser = factory.newSAXParser();
			CSRListHandlerVersionNumber handler = new CSRListHandlerVersionNumber();
			// Try-with-resources closes the stream. A SAXException, which is how the version
			// handler stops, is swallowed so the collected values can be read below, while a
			// ConnectException goes to the outer catch for logging.
			try (InputStream in = linkURL.openStream()) {
				parser.parse(new InputSource(in), handler);
			} catch(ConnectException e){
				throw e;
			} catch (SAXException e) {
	
			}
	
			// Unparseable online date text raises ParseException, which the outer catch logs and
			// rethrows.
			Date onlineVersionDate = df.parse(handler.getVersionDate());
			String onlineVersionNumber = handler.getVersionNumber();
	
			// Only a strictly later online date counts as new; equal dates mean up to date, and
			// version numbers are not compared.
			if (onlineVersionDate.after(versionDate)) {
				logger.info("A new version has been found: " + onlineVersionNumber + " - " + onlineVersionDate + " (local version is "
						+ versionNumber + " - " + versionDate + ")");
				// Clearing the flag makes the next lookup re-read the full list instead of serving
				// the old one.
				setHandlerParsed(false);
				return false;
			} else {
				logger.info("Version is up to date " + versionNumber + " - " + versionDate);
				return true;
			}
		} catch(ConnectException e){
			logger.info("ERROR: CSR check failed. Please check your internet connection.");
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public Date getVersionDate() {
		return versionDate;
	}

	public String reload() throws Exception {
		String res = "";
		try {
			logger.info("check CSR file");
			String csrVersionBefore = getVersionNumber() + " " + getVersionDate();
			checkAndDownloadIfNeeded();
			if (!isFileUpToDate()) {
				downloadFile();
				// Only the version fields are re-read here; the code lists reload on the next
				// lookup because isFileUpToDate cleared the parsed flag.
				parseVersion(true);
				String csrVersionAfter = getVersionNumber() + " " + getVersionDate();
				res = "CSR file updated: " + csrVersionBefore + " -> " + csrVersionAfter;
				logger.info("CSR file updated: " + csrVersionBefore + " -> " + csrVersionAfter);
			} else {
				res = "CSR file up to date : " + getVersionNumber() + " " + getVersionDate();
				logger.info("CSR file up to date : " + getVersionNumber() + " " + getVersionDate());
			}
			return res;
		} catch(ConnectException e){
			logger.info("ERROR: CSR check failed. Please check your internet connection.");
			throw e;
		} catch (Exception e) {
			logger.info("ERROR: CSR check failed." + e.getMessage());
			throw e;
		}

	}

	public String getCentralRefFromEdmoAndLocalId(String edmoCode, String localIdentifier) throws MalformedURLException, IOException {

		if (handler == null || !isHandlerParsed) {
			parseAll();
		}

		String centralRef = null;
		// Null arguments return null, although the list is still parsed first; otherwise the entry
		// keyed edmoCode_localIdentifier supplies its identifier, or null when there is no such
		// entry.
		if (edmoCode != null && localIdentifier != null) {
			Csr csr = handler.csrList.get(edmoCode + "_" + localIdentifier);

			if (csr != null) {
				centralRef = csr.getIdentifier();
			}
		}
		return centralRef;
	}

	public boolean isHandlerParsed() {
		return isHandlerParsed;
	}

	public void setHandlerParsed(boolean isHandlerParsed) {
		this.isHandlerParsed = isHandlerParsed;
	}

}
