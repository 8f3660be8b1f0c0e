/*
 * Holds the fixed name of one metadata column; the name is used both to check the header row and
 * as the key of the column's parsed value.
 */
package fr.lorlerex.seadatanet.odv.input;

/**
 * A metadata column of the ODV SeaDataNet layout, known by its name (without the unit the column
 * header may give in brackets), which also keys its values.
 */
public class OdvColumn {
	private final String name;

	public OdvColumn(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
