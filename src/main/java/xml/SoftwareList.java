/*
 * Collects the softwareInfo children of a root element into SoftwareInfo objects, each of which
 * reads its own children; set may be called again and then replaces the list.
 */
package xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import xml.fragments.SoftwareInfo;

/**
 * The list of software versions answered by the version web service: a root element holding one
 * softwareInfo element per version.
 */
public class SoftwareList {

	private static final String SOFTWARE_INFO = "softwareInfo";

	private final List<SoftwareInfo> softwareInfos = new ArrayList<SoftwareInfo>();

	/**
	 * Reads the softwareInfo children of the root element, in document order.
	 */
	public void set(Node root) {
		// Cleared first, so a second call replaces rather than appends.
		softwareInfos.clear();
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Text, comments and elements with other names are skipped; the check uses the local
			// name, so a namespace prefix on the element does not matter.
			if (child.getNodeType() == Node.ELEMENT_NODE && SOFTWARE_INFO.equals(child.getLocalName())) {
				SoftwareInfo softwareInfo = new SoftwareInfo();
				softwareInfo.set(child);
				softwareInfos.add(softwareInfo);
			}
		}
	}

	/**
	 * The versions in document order (the service sends the newest first).
	 */
	public List<SoftwareInfo> getSoftwareInfos() {
		// The list itself is returned, not a copy, so changes made by the caller show up here.
		return softwareInfos;
	}
}
