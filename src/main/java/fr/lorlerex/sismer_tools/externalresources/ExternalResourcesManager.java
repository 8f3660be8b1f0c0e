/*
 * Holds one shared set of external reference-data managers built from a YAML configuration and a
 * local directory. The first getInstance call that passes a stream and a directory parses the
 * configuration, then builds the CSR, EDMO and BODC vocabulary managers over that directory and
 * its subdirectories. Later callers reach the same object through the no-argument getInstance.
 * reload and deleteAndReload refresh the vocabulary and CSR managers in place, and getCodeFromUrl
 * pulls a code out of a URL, optionally checking it against the vocabulary manager.
 */
package fr.lorlerex.sismer_tools.externalresources;

import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.csr.CSRListManager;
import fr.lorlerex.sismer_tools.edmo.EdmoManager;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import sdn.vocabulary.implementations.CollectionFactory;
import sdn.vocabulary.interfaces.ICollectionFactory;
import sdn.vocabulary.interfaces.VocabularyException;

public class ExternalResourcesManager {
	private static Logger log = LogManager.getLogger(ExternalResourcesManager.class);
	/**
	 * Not final: the constructor and deleteAndReload resolve the subdirectories from these values
	 * at call time, so changing them after construction points deleteAndReload at directories
	 * other than the ones the managers were built on.
	 */
	public static String CSR_SUBDIR_NAME = "CSR";
	public static String BODC_SUBDIR_NAME = "BODCVocabularies";
	private static ExternalResourcesManager instance; // singleton assurant l'unicité du chargement des listes
	
	private ExternalResourcesConfiguration config;
	private ICollectionFactory  cf = null;
	private CSRListManager csrListManager;
	private EdmoManager edmoManager;
	private SdnVocabularyManager sdnVocabularyManager;
	/**
	 * Root kept for deleteAndReload; CSR and BODC data live in subdirectories of it, while the
	 * EDMO manager receives the root itself.
	 */
	private String localDirectory;

	private ExternalResourcesManager(InputStream configInputStream, String localDirectory) throws 
													MalformedURLException, IOException, VocabularyException {
		// The configuration is parsed before the managers are handed this, so getConfig already
		// returns it to them.
		loadConfiguration(configInputStream);
		this.localDirectory = localDirectory;
		this.csrListManager = CSRListManager.getInstance(Paths.get(localDirectory, CSR_SUBDIR_NAME).toString(), this);
		this.edmoManager = EdmoManager.getInstance(localDirectory, this);
		// The BODC collection factory is first created over the BODC subdirectory, then fetched
		// through getInstance and given to the vocabulary manager.
		CollectionFactory.newInstance(Paths.get(localDirectory, BODC_SUBDIR_NAME).toFile());
		this.cf = CollectionFactory.getInstance();
		sdnVocabularyManager = new SdnVocabularyManager(this.cf);
	}

	/**
	 * Get singleton instance.
	 * @throws IOException 
	 * @throws MalformedURLException 
	 * @throws VocabularyException 
	 */
	public static ExternalResourcesManager getInstance(InputStream configInputStream, String localDirectory) 
			throws MalformedURLException, IOException, VocabularyException {
		// Only the first call builds the instance; later calls ignore both arguments and return
		// the existing one.
		if (null == instance) {
			ExternalResourcesManager.instance = new ExternalResourcesManager(configInputStream, localDirectory);
		}
		return instance;
	}

	public static ExternalResourcesManager getInstance() {
		// Logs an error but still returns null when the initializing overload has not run yet, so
		// callers must check the result or call isInsantiated first.
		if (null == instance) {
			log.error("ExternalResourcesManager instance has not been initialized");
		}
		return instance;
	}
	
	public static Boolean isInsantiated() {
		return null != instance;
	}

	private void loadConfiguration(InputStream configInputStream) throws FileNotFoundException {
		Yaml yaml = new Yaml(new Constructor(ExternalResourcesConfiguration.class));
		this.config = (ExternalResourcesConfiguration) yaml.load(configInputStream);
	}
	
	public CSRListManager getCsrListManager() {
		return csrListManager;
	}

	public SdnVocabularyManager getSdnVocabularyManager() {
		return sdnVocabularyManager;
	}

	public ExternalResourcesConfiguration getConfig() {
		return config;
	}
	
	/**
	 * Wipes the CSR and BODC subdirectories and recreates them empty so they exist for the reload,
	 * then reloads the vocabulary manager before the CSR manager; EDMO data at the root is not
	 * touched.
	 */
	public void deleteAndReload() throws Exception {
		// delete CSR and BODCVOcabularies local dirs
		FileUtils.deleteDirectory(Paths.get(this.localDirectory, CSR_SUBDIR_NAME).toFile());
		FileUtils.deleteDirectory(Paths.get(this.localDirectory, BODC_SUBDIR_NAME).toFile());
		FileUtils.forceMkdir(Paths.get(this.localDirectory, CSR_SUBDIR_NAME).toFile());
		FileUtils.forceMkdir(Paths.get(this.localDirectory, BODC_SUBDIR_NAME).toFile());
		sdnVocabularyManager.reload();
		csrListManager.reload();
	}
	
	/**
	 * Reload the vocabulary and CSR managers
	 * @throws Exception 
	 */
	public void reload() throws Exception {
		sdnVocabularyManager.reload();
		csrListManager.reload();
	}

	public String getCodeFromUrl(String url, List<String> patterns, String bodcName) throws SismerToolsException{
		String code = "";
		for (String pattern: patterns){
			if (url.matches(pattern)){
				Pattern compiledPattern = Pattern.compile(pattern);
				Matcher m = compiledPattern.matcher(url);
				while (m.find()) {
					code = m.group(1);
					if (bodcName == null) {
						return code; // No need to check validity of the code
					}
					try{
						if (this.getSdnVocabularyManager().getLabel(code, bodcName) == null){
							continue;
						}
						else {
							return code;
						}
					}
					catch (Exception e){
						// Any failure of the label lookup is reported as an invalid code instead
						// of being passed on.
						throw new SismerToolsException(("Invalid " + bodcName + " code found in the URL '" + url + "'."));
					}
				}
			}
		}
		// Reached when no pattern matches the whole URL or no captured code has a label.
		throw new SismerToolsException(("No code found in the URL '" + url + "'."));
	}

	public EdmoManager getEdmoManager() {
		return edmoManager;
	}
}
