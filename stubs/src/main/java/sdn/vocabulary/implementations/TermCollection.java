// Stand-in for the SeaDataNet vocabulary library (not served by any registry): see README.
package sdn.vocabulary.implementations;

import java.util.HashMap;
import java.util.Map;

import sdn.vocabulary.interfaces.ICollection;
import sdn.vocabulary.interfaces.IElement;
import sdn.vocabulary.interfaces.VocabularyException;

/**
 * A vocabulary list read from its file by {@link CollectionFactory}.
 */
class TermCollection implements ICollection {
	private final String name;
	private final Map<String, IElement> terms = new HashMap<String, IElement>();

	TermCollection(String name) {
		this.name = name;
	}

	void add(IElement term) {
		terms.put(term.getKey(), term);
	}

	@Override
	public boolean hasElementFromKey(String key) {
		return terms.containsKey(key);
	}

	@Override
	public IElement getElementFromKey(String key) throws VocabularyException {
		IElement term = terms.get(key);
		if (term == null) {
			throw new VocabularyException("Term " + key + " not found in vocabulary list " + name);
		}
		return term;
	}
}
