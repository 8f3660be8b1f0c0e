// Stand-in for the SeaDataNet vocabulary library (not served by any registry): see README.
package sdn.vocabulary.interfaces;

import java.util.List;

/**
 * One term of a vocabulary list.
 */
public interface IElement {

	/** The bare key, e.g. "TEMPPR01". */
	String getKey();

	/** The preferred label. */
	String getLabel();

	/** The key of the term of the same list replacing this deprecated term, null for a current term. */
	String getReplacedBy();

	/** The keys of the related terms of another list (e.g. "P06"), in order of preference; empty if none. */
	List<String> getRelated(String listName);
}
