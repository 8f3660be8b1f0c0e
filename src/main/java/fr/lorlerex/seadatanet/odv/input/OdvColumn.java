package fr.lorlerex.seadatanet.odv.input;

/**
 * A metadata column of the ODV SeaDataNet layout: its name, as used for the value keys, and the
 * unit written in brackets after it in the column header (null when none).
 */
public class OdvColumn {
	private final String name;
	private final String unit;

	public OdvColumn(String name, String unit) {
		this.name = name;
		this.unit = unit;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}
}
