/*
 * Sets up the EDMO service once. The first getInstance call sets the path of the local copy and,
 * when the configuration has one, the web service address; later calls return the same manager.
 * EDMO_SUBDIR_NAME and EDMO_FILE_NAME are not final, and they are read only during that first
 * construction.
 */
package fr.lorlerex.sismer_tools.edmo;

import fr.lorlerex.seadatanet.edmo.EdmoService;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Joins the EDMO service to the external resources: the organisations are kept in a local XML copy
 * under the local directory, and fetched from the EDMO web service of the configuration when one is
 * set there (else from the service's default address). The organisations are read on first use,
 * through {@link EdmoService#get()}.
 */
public class EdmoManager {
	private static Logger log = LogManager.getLogger(EdmoManager.class);
	public static String EDMO_SUBDIR_NAME = "EDMO";
	public static String EDMO_FILE_NAME = "edmoOrganisations.xml";
	private static EdmoManager instance;

	private EdmoManager(String localDirectory, ExternalResourcesManager erm) {
		EdmoService service = EdmoService.get();
		// With the default names, the path is localDirectory/EDMO/edmoOrganisations.xml.
		service.setLocalXmlFileLocation(Paths.get(localDirectory, EDMO_SUBDIR_NAME, EDMO_FILE_NAME));
		String url = erm.getConfig().getEdmoWebServiceUrl();
		// A null or whitespace-only address keeps the service's own address and only logs which
		// one is used.
		if (url != null && !url.isBlank()) {
			service.setWebserviceUrl(url);
		} else {
			log.info("no EDMO web service in the configuration, using " + service.getWebserviceUrl());
		}
	}

	/**
	 * Get singleton instance. Only the first call's arguments are used.
	 * @param localDirectory root directory of the external resources
	 * @param erm holder of the configuration
	 */
	public static EdmoManager getInstance(String localDirectory, ExternalResourcesManager erm) {
		// Later arguments are ignored, so changing the directory or the configuration has no
		// effect after the first call.
		if (null == instance) {
			instance = new EdmoManager(localDirectory, erm);
		}
		return instance;
	}
}
