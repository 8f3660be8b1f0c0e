// Stand-in for the SeaDataNet vocabulary library (not served by any registry): see README.
package sdn.vocabulary.implementations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdn.vocabulary.interfaces.IElement;

/**
 * One term of a vocabulary list file.
 */
class Term implements IElement {
	private final String key;
	private final String label;
	private final String replacedBy;
	private final Map<String, List<String>> related = new HashMap<String, List<String>>();

	Term(String key, String label, String replacedBy) {
		this.key = key;
		this.label = label;
		this.replacedBy = replacedBy;
	}

	void addRelated(String listName, String relatedKey) {
		related.computeIfAbsent(listName, k -> new ArrayList<String>()).add(relatedKey);
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getReplacedBy() {
		return replacedBy;
	}

	@Override
	public List<String> getRelated(String listName) {
		return related.getOrDefault(listName, Collections.<String>emptyList());
	}
}
