/*
 * Gathers the header data and the validated structure of one file in live collections that callers
 * fill directly; only comments and inputType have setters. Parameters are keyed by column order.
 * Two lookups derive views of them: all columns sharing a P01 code, and the vertical coordinate,
 * which depends on whether the primary column is a date.
 */
package fr.lorlerex.seadatanet.odv.input.model;

import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What is known of an ODV SeaDataNet file: its header (comments, SDN references, parameters by
 * column order, the primary column at key 0) and, once its rows are validated, its cruises with
 * their stations and its input type.
 */
public class SdnModel {
	private String comments;
	private final List<SdnXLinkReference> sdnXLinkList = new ArrayList<SdnXLinkReference>();
	/**
	 * A LinkedHashMap keeps insertion order, so getzParameter scans the columns in the order they
	 * were put.
	 */
	private final Map<Integer, Parameter> parameters = new LinkedHashMap<Integer, Parameter>();
	private final Map<String, Cruise> cruises = new LinkedHashMap<String, Cruise>();
	private InputType inputType;
	/**
	 * The same for every model: final, with no setter.
	 */
	private final ODVConstants.E_Variant variant = ODVConstants.E_Variant.PHYSICOCHEMICAL;

	/**
	 * @return the comment lines of the header (without their "//"), separated by line separators;
	 *         null when there are none
	 */
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * @return the live list of the SDN references of the header
	 */
	public List<SdnXLinkReference> getSdnXLinkList() {
		return sdnXLinkList;
	}

	/**
	 * @return the live map of the data parameters by column order, the primary column at key 0
	 */
	public Map<Integer, Parameter> getParameters() {
		return parameters;
	}

	/**
	 * @return the parameters (columns) mapped to this P01 code, empty when none
	 */
	public List<Parameter> getParametersUsingP01(String codeP01) {
		List<Parameter> list = new ArrayList<Parameter>();
		for (Parameter param : parameters.values()) {
			// A null argument throws NullPointerException, and a column with no P01 code never
			// matches.
			if (codeP01.equals(param.getCodeP01())) {
				list.add(param);
			}
		}
		return list;
	}

	/**
	 * @return the vertical coordinate parameter: the primary column, or for a time series (primary
	 *         column time) the first pressure, depth or height column; null when none
	 */
	public Parameter getzParameter() {
		Parameter primary = parameters.get(0);
		// A missing primary gives null; a primary that is not a date, such as a depth column, is
		// itself the vertical coordinate.
		if (primary == null || !primary.isDate()) {
			return primary;
		}
		// The first match in insertion order wins: if a pressure column was put before a depth
		// column, the pressure column is returned.
		for (Parameter param : parameters.values()) {
			if (param.isPress() || param.isDepth() || param.isHeight()) {
				return param;
			}
		}
		return null;
	}

	/**
	 * @return the live map of cruises by name, in file order
	 */
	public Map<String, Cruise> getCruises() {
		return cruises;
	}

	/**
	 * @return the input type, null until the rows are validated
	 */
	public InputType getInputType() {
		return inputType;
	}

	public void setInputType(InputType inputType) {
		this.inputType = inputType;
	}

	public ODVConstants.E_Variant getVariant() {
		return variant;
	}
}
