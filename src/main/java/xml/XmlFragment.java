/*
 * Keeps the text content of one element, read by set; SoftwareInfo extends it to read the children
 * as well.
 */
package xml;

import org.w3c.dom.Node;

/**
 * One element of an XML document, read from its DOM node. The base type of the list items; a plain
 * fragment keeps the element's text.
 */
public class XmlFragment {

	private String content = null;

	/**
	 * Reads the fragment from its element node.
	 */
	public void set(Node node) {
		// getTextContent joins the text of all descendants, so a parent's content includes its
		// children's text.
		this.content = node.getTextContent();
	}

	/**
	 * The text content of the element.
	 */
	public String getContent() {
		return content;
	}
}
