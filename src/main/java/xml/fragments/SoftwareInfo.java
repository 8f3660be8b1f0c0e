/*
 * Reads one softwareInfo element: its own text through the base class, then each element child as
 * a plain XmlFragment, kept by name for the four getters.
 */
package xml.fragments;

import org.w3c.dom.Node;

import xml.XmlFragment;

/**
 * One version of a software: the software, version, delivered (epoch milliseconds) and download
 * child elements.
 */
public class SoftwareInfo extends XmlFragment {

	private XmlFragment software = null;
	private XmlFragment version = null;
	private XmlFragment delivered = null;
	private XmlFragment download = null;

	/**
	 * Reads the child elements; unknown ones are skipped, missing ones stay null.
	 */
	@Override
	public void set(Node node) {
		super.set(node);
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Every element child is wrapped, even one with an unknown name, which the default
			// branch then drops.
			XmlFragment fragment = new XmlFragment();
			fragment.set(child);
			// A name that occurs twice keeps its last occurrence.
			switch (child.getLocalName()) {
			case "software":
				software = fragment;
				break;
			case "version":
				version = fragment;
				break;
			case "delivered":
				delivered = fragment;
				break;
			case "download":
				download = fragment;
				break;
			default:
				break;
			}
		}
	}

	public XmlFragment getSoftware() {
		return software;
	}

	public XmlFragment getVersion() {
		return version;
	}

	public XmlFragment getDelivered() {
		return delivered;
	}

	public XmlFragment getDownload() {
		return download;
	}
}
