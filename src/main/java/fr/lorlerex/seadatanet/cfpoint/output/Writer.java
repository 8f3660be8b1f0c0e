/*
 * Chooses which stations of a CF-point input file a subclass will write, and prepares the shared
 * state it needs. write takes a list of CDI ids, or every id of the input when given null, and
 * checks each id against the reader. It then fills stationsToWrite and a matching indexes array of
 * input rows, and asks the reader to load the references of those rows. Subclasses must call write
 * before reading indexes or stationsToWrite, which are null until then.
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the writers converting a CF-point input file: chooses the stations to write and loads
 * their references. Subclasses write the output from input, indexes and stationsToWrite.
 */
public abstract class Writer {

	private static final Logger logger = LogManager.getLogger(Writer.class);

	/** Reader of the input file */
	protected CFReader input;

	/** Row of each station to write in the input file, in the order of stationsToWrite */
	protected int[] indexes;

	/** CDI ids of the stations to write */
	protected List<String> stationsToWrite;

	/**
	 * Chooses the stations to write, sets stationsToWrite and indexes, and loads their references.
	 * @param cdiList CDI ids of the stations to write, or null for all the stations of the input file
	 * @throws CFPointException if a CDI id is not in the input file or the references cannot be read
	 */
	public void write(List<String> cdiList) throws CFPointException {
		// All ids are checked before any field is set, so an unknown id throws and leaves
		// stationsToWrite and indexes as they were from the previous call.
		List<String> cdis = cdiList == null ? input.getInputFileCdiIdList() : cdiList;
		for (String cdi : cdis) {
			if (!input.containsCdi(cdi)) {
				String message = "CDI " + cdi + " not found in input file " + input.getInputFile().getLocation();
				logger.error(message);
				throw new CFPointException(message);
			}
		}
		// Copied so that later changes to the caller's list cannot shift it against indexes.
		// Duplicate ids are kept, and each gets its own entry.
		stationsToWrite = new ArrayList<String>(cdis);
		indexes = new int[stationsToWrite.size()];
		for (int i = 0; i < indexes.length; i++) {
			// indexes[i] always matches stationsToWrite.get(i); an empty list gives an empty
			// array.
			indexes[i] = input.getNCCDIIdIndex(stationsToWrite.get(i), input.getDataModel().getCfCdiIds());
		}
		try {
			// Runs after both fields are set, so if it fails the fields already hold the new
			// selection.
			input.readAllReferences(indexes, stationsToWrite);
		} catch (IOException | SismerToolsException | SDNXLinkException | SDNXLinkBODCException e) {
			logger.error("Unable to read the references: " + e.getMessage());
			// The four failure types become one CFPointException, keeping the original as its
			// cause.
			throw new CFPointException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the live list itself, or null before write has run.
	 */
	public List<String> getStationsToWrite() {
		return stationsToWrite;
	}
}
