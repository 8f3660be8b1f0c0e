// Stand-in for the SeaDataNet vocabulary library (not served by any registry): see README.
package sdn.vocabulary.interfaces;

/**
 * Failure of the vocabulary library.
 */
public class VocabularyException extends Exception {
	private static final long serialVersionUID = 1L;

	public VocabularyException(String message) {
		super(message);
	}

	public VocabularyException(String message, Throwable cause) {
		super(message, cause);
	}
}
