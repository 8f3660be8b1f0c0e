package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.OdvUnsupportedFormatException;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;

import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Checks the parameters and data rows of an ODV file against one specific ODV SeaDataNet format.
 */
public interface ODVSpecificValidatorInterface {

	/**
	 * Checks the expected parameters, then reads every data row from the current line of the
	 * file, filling the model with cruises, stations and the input type.
	 * 
	 * @param startDataPosition
	 *            line number of the first data row, -1 when there is none
	 */
	void validate(int startDataPosition)
			throws OdvException, VocabularyException, SismerToolsException, SDNXLinkException, OdvUnsupportedFormatException;
}
