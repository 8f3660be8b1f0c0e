// Stand-in for the SeaDataNet vocabulary library (not served by any registry): see README.
package sdn.vocabulary.interfaces;

/**
 * Source of the vocabulary lists (collections) kept in a local directory.
 */
public interface ICollectionFactory {

	/**
	 * Returns the list of that name, downloading it into the local directory first if it is not there.
	 */
	ICollection getCollection(String listName) throws VocabularyException;

	/**
	 * Downloads again every list read so far and reads the new copies.
	 */
	void reload() throws VocabularyException;
}
