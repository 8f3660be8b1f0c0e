/*
 * Mutable bean whose fields stay null until set; EdmoManager treats a null or blank EDMO address
 * as absent.
 */
package fr.lorlerex.sismer_tools.externalresources;

/**
 * Configuration of the external resources, loaded from YAML.
 */
public class ExternalResourcesConfiguration {
	private String csrListWebServiceUrl;
	private String edmoWebServiceUrl;

	public String getCsrListWebServiceUrl() {
		return csrListWebServiceUrl;
	}

	public void setCsrListWebServiceUrl(String csrListWebServiceUrl) {
		this.csrListWebServiceUrl = csrListWebServiceUrl;
	}

	public String getEdmoWebServiceUrl() {
		return edmoWebServiceUrl;
	}

	public void setEdmoWebServiceUrl(String edmoWebServiceUrl) {
		this.edmoWebServiceUrl = edmoWebServiceUrl;
	}
}
