package fr.lorlerex.seadatanet.odv.output;

import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.input.model.Station;

import java.util.List;

/**
 * Base of the writers converting a read ODV SeaDataNet file into another format.
 */
public abstract class Writer {

	/** The ODV file read and checked, whose stations are written. */
	protected OdvReader input;

	/**
	 * Writes the given stations of the input file.
	 * 
	 * @param stationsToWrite
	 *            the stations, taken from the input file's model
	 * @throws OdvException
	 *             if the output cannot be written
	 */
	public abstract void write(List<Station> stationsToWrite) throws OdvException;
}
