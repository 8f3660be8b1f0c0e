/*
 * Holds per-input state filled while reading and used when writing. The CDI id list answers
 * containsCdi, and the raw NetCDF arrays keep the CDI ids and EDMO codes as read. Two maps collect
 * references per station key until reinitReferences empties them.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;

/**
 * Data read from a CF-point input file: the CDI ids and EDMO codes of its stations, and the SDN
 * references found in the file (existing) or made for the conversion (added), each kept by station key.
 */
public class CFDataModel {

	private List<String> inputFileCdiIdList = new ArrayList<String>();

	private ArrayChar cfCdiIds;

	private Array cfEdmos;

	/**
	 * The key is whatever the caller passes. CFWriter reads it as a position in its station
	 * selection when the input has SDN_XLINK, and as an input station number otherwise.
	 */
	private Map<Integer, List<SdnXLinkReference>> references_existing = new HashMap<Integer, List<SdnXLinkReference>>();

	private Map<Integer, List<SdnXLinkReference>> references_added = new HashMap<Integer, List<SdnXLinkReference>>();

	public List<String> getInputFileCdiIdList() {
		return inputFileCdiIdList;
	}

	public void setInputFileCdiIdList(List<String> inputFileCdiIdList) {
		this.inputFileCdiIdList = inputFileCdiIdList;
	}

	/**
	 * @param cdi a local CDI id
	 * @return true if one station of the input file has this CDI id
	 */
	public boolean containsCdi(String cdi) {
		// Exact, case-sensitive match by equals against the list as last set.
		return inputFileCdiIdList.contains(cdi);
	}

	public ArrayChar getCfCdiIds() {
		return cfCdiIds;
	}

	public void setCfCdiIds(ArrayChar cfCdiIds) {
		this.cfCdiIds = cfCdiIds;
	}

	public Array getCfEdmos() {
		return cfEdmos;
	}

	public void setCfEdmos(Array cfEdmos) {
		this.cfEdmos = cfEdmos;
	}

	/**
	 * Appends a reference read from the input file to the list of the station key.
	 */
	public void addReferenceExisting(int station, SdnXLinkReference reference) {
		// The list is made on the first reference of a key. Later references, duplicates included,
		// are appended in call order.
		references_existing.computeIfAbsent(station, k -> new ArrayList<SdnXLinkReference>()).add(reference);
	}

	/**
	 * Appends a reference made for the conversion to the list of the station key.
	 */
	public void addReferenceAdded(int station, SdnXLinkReference reference) {
		references_added.computeIfAbsent(station, k -> new ArrayList<SdnXLinkReference>()).add(reference);
	}

	public Map<Integer, List<SdnXLinkReference>> getReferences_existing() {
		return references_existing;
	}

	public Map<Integer, List<SdnXLinkReference>> getReferences_added() {
		return references_added;
	}

	/**
	 * Empties the existing and added references.
	 */
	public void reinitReferences() {
		// The same map objects are emptied, so maps obtained earlier through the getters become
		// empty too.
		references_existing.clear();
		references_added.clear();
	}
}
