/*
 * Immutable result that pairs the header verdict with the row validator. Its queries delegate to
 * that validator, so the validator must not be null.
 */
package fr.lorlerex.seadatanet.odv.input.validator;

import java.util.List;

/**
 * Result of the check of an ODV file: the specific validator that read its rows and whether
 * errors were found, in the header or in the rows.
 */
public class OdvValidator {
	private final OdvSpecificValidator specifValidator;
	private final boolean headerErrors;

	/**
	 * @param specifValidator
	 *            the validator that has validated the rows
	 * @param headerErrors
	 *            true when the header had errors
	 */
	public OdvValidator(OdvSpecificValidator specifValidator, boolean headerErrors) {
		this.specifValidator = specifValidator;
		this.headerErrors = headerErrors;
	}

	public OdvSpecificValidator getSpecifValidator() {
		return specifValidator;
	}

	/**
	 * @return true when the header or the rows had errors (see the log)
	 */
	public boolean hasErrors() {
		// Short-circuits: when the header has errors, the row validator is not asked.
		return headerErrors || specifValidator.hasErrors();
	}

	/**
	 * @return the LOCAL_CDI_IDs of the stations read
	 */
	public List<String> getInputFileCdiIdList() {
		// Asks the row validator again on each call, without keeping a copy.
		return specifValidator.getInputFileCdiIdList();
	}
}
