/*
 * Plain enum; the classic validator yields only the first three, or null.
 */
package fr.lorlerex.seadatanet.odv.utils;

/**
 * Kind of data an ODV SeaDataNet file holds, detected while its rows are read. NA is given to the
 * formats that carry no feature type (biology, microlitter).
 */
public enum InputType {
	PROFILE, TIMESERIES, TRAJECTORY, NA
}
