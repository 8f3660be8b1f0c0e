// Stand-in for the SeaDataNet vocabulary library (not served by any registry): see README.
package sdn.vocabulary.interfaces;

/**
 * One vocabulary list (e.g. P01), its terms found by key.
 */
public interface ICollection {

	/** Whether the list holds a term (current or deprecated) with this bare key. */
	boolean hasElementFromKey(String key);

	/**
	 * The term with this bare key.
	 * @throws VocabularyException if the list has no such term
	 */
	IElement getElementFromKey(String key) throws VocabularyException;
}
