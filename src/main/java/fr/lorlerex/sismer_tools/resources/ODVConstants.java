/*
 * Holds the ODV constants; its only member so far is the data variant enum, which has one value.
 */
package fr.lorlerex.sismer_tools.resources;

/**
 * ODV constants.
 */
public interface ODVConstants {
	/** Data variant of an ODV SeaDataNet file. */
	enum E_Variant {
		PHYSICOCHEMICAL
	}
}
