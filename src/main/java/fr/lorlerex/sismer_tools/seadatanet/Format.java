/*
 * Enumerates the SeaDataNet file formats this code knows, each carrying the display name that
 * getName returns, e.g. CFPOINT gives CF-point.
 */
package fr.lorlerex.sismer_tools.seadatanet;

/**
 * SeaDataNet file formats.
 */
public enum Format {
	ODV_SDN("ODV"),
	ODV_SDN_GAUGE("ODV gauge"),
	ODV_SDN_CYTO("ODV cytometry"),
	ODV_SDN_BIO("ODV biology"),
	ODV_SDN_MICROLITTER("ODV microlitter"),
	ODV_SDN_MICROLITTER_IN_SEDIMENTS("ODV microlitter in sediments"),
	CFPOINT("CF-point");

	private final String name;

	Format(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
