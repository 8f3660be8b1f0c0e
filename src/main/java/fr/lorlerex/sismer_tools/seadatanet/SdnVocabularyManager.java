/*
 * Wraps a vocabulary collection factory to answer term lookups: labels, replacements of deprecated
 * terms, related terms in another list, and a P01 to P02 check. Every method asks the factory for
 * the list by name on each call. The manager therefore keeps no copy of its own and sees the new
 * lists after reload. Unknown terms are reported as SismerToolsException through the private
 * getElement, except in isP01mappedToP02, which throws VocabularyException.
 */
package fr.lorlerex.sismer_tools.seadatanet;

import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.resources.Messages;

import java.text.MessageFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.ICollection;
import sdn.vocabulary.interfaces.ICollectionFactory;
import sdn.vocabulary.interfaces.IElement;
import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Lookups in the SeaDataNet (BODC) vocabulary lists: labels, replacements of deprecated terms and
 * the relations between lists. Codes are passed bare, without their "SDN:list::" prefix.
 */
public class SdnVocabularyManager {
	private static Logger log = LogManager.getLogger(SdnVocabularyManager.class);
	/** Lists read (and so downloaded when missing) at construction and downloaded again by reload. */
	private static final String[] LISTS = { "P01", "P02", "P06", "P09", "L22", "L33", "C17" };

	/**
	 * The only state; set once by the constructor, and every lookup goes through it.
	 */
	private ICollectionFactory factory;

	/**
	 * Reads the lists the jobs use, downloading those missing from the factory's directory.
	 */
	public SdnVocabularyManager(ICollectionFactory factory) throws VocabularyException {
		this.factory = factory;
		for (String list : LISTS) {
			// The results are discarded; the calls only make the factory read each list at
			// construction, so a list it cannot provide fails here rather than on a later lookup.
			factory.getCollection(list);
		}
	}

	/**
	 * Downloads the lists again and reads the new copies.
	 */
	public void reload() throws VocabularyException {
		log.info(Messages.downloadBODCTry);
		try {
			// On failure the error is logged and the same exception rethrown, leaving the decision
			// to the caller; the success message is logged only after reload returns.
			factory.reload();
		} catch (VocabularyException e) {
			log.error(MessageFormat.format(Messages.downloadBODCError, e.getMessage()));
			throw e;
		}
		log.info(Messages.downloadBODCSuccess);
	}

	/**
	 * The whole list, e.g. "L22".
	 */
	public ICollection getVocabList(String list) throws VocabularyException {
		return factory.getCollection(list);
	}

	/**
	 * Preferred label of a term, deprecated or not.
	 * @throws SismerToolsException if the term is not in the list or the list cannot be read
	 */
	public String getLabel(String code, String list) throws SismerToolsException {
		try {
			return getElement(code, list).getLabel();
		} catch (VocabularyException e) {
			throw new SismerToolsException(e.getMessage(), e);
		}
	}

	/**
	 * Null for a current term; for a deprecated one, the current term replacing it (a chain of
	 * replacements is followed to its end).
	 * @throws SismerToolsException if the term or its replacement is not in the list
	 */
	public String getReplacedByCode(String code, String list) throws VocabularyException, SismerToolsException {
		// Walks the chain inside one list: if A is replaced by B and B by C, the result is C. A
		// current term returns null without looping, and a replacement missing from the list
		// throws, naming the original code.
		ICollection collection = factory.getCollection(list);
		IElement element = getElement(code, list);
		String replacement = null;
		// The bound stops a replacement cycle in a damaged list.
		for (int i = 0; i < 10 && element.getReplacedBy() != null; i++) {
			replacement = element.getReplacedBy();
			if (!collection.hasElementFromKey(replacement)) {
				throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_ReplacedByTerm_not_found, code, list, replacement));
			}
			element = collection.getElementFromKey(replacement);
		}
		// If the chain is longer than ten steps, the tenth replacement is returned even though it
		// is still marked as replaced.
		return replacement;
	}

	/**
	 * Whether the P01 term is related to the P02 term (e.g. a bottom depth term to "MBAN").
	 * @throws VocabularyException if the P01 term is unknown or P01 cannot be read
	 */
	public boolean isP01mappedToP02(String p01, String p02) throws VocabularyException {
		ICollection collection = factory.getCollection("P01");
		// A null or unknown P01 code throws, while an unknown p02 simply gives false.
		if (p01 == null || !collection.hasElementFromKey(p01)) {
			throw new VocabularyException(MessageFormat.format(Messages.error_BODC_term_not_found, p01, "P01"));
		}
		return collection.getElementFromKey(p01).getRelated("P02").contains(p02);
	}

	/**
	 * The term of the target list that best matches a term of the source list, e.g. the P01 or P06
	 * term of a P09 code: the first of the term's relations to the target list.
	 * @throws SismerToolsException if the term is unknown or has no relation to the target list
	 */
	public String getBestVocabMatchCode(String target, String source, String code) throws VocabularyException, SismerToolsException {
		// Only the first related term counts when several are listed; e.g. a P09 code related to
		// P01 terms X then Y gives X.
		List<String> related = getElement(code, source).getRelated(target);
		if (related.isEmpty()) {
			throw new SismerToolsException("No " + target + " term matches the " + source + " term " + code);
		}
		return related.get(0);
	}

	/**
	 * Label of a P01 parameter.
	 */
	public String getP01Label(String code) throws SismerToolsException {
		return getLabel(code, "P01");
	}

	/**
	 * Label of a P06 unit.
	 */
	public String getP06UnitLabel(String code) throws SismerToolsException {
		return getLabel(code, "P06");
	}

	/**
	 * The P06 unit term of a P01 parameter.
	 * @throws SismerToolsException if the P01 term is unknown or has no known P06 unit
	 */
	public IElement getP06OfP01(String p01) throws VocabularyException, SismerToolsException {
		// Two lookups: the first related P06 code of the P01 term, then that code's element; an
		// unknown term at either step throws.
		String p06 = getBestVocabMatchCode("P06", "P01", p01);
		return getElement(p06, "P06");
	}

	private IElement getElement(String code, String list) throws VocabularyException, SismerToolsException {
		ICollection collection = factory.getCollection(list);
		// A null code is treated like an unknown one and never reaches the collection.
		if (code == null || !collection.hasElementFromKey(code)) {
			throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, code, list));
		}
		return collection.getElementFromKey(code);
	}
}
