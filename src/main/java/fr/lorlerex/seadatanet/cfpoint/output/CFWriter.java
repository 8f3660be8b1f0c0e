/*
 * Converts the selected stations of a CF-point input into a new netCDF-3 file. write works in the
 * two phases NetCDF needs. First it defines every dimension, global attribute and variable,
 * resizing INSTANCE to the selection and REFMAX and the link length to the references. Then it
 * calls create and copies the data station by station. The references kept in the reader's
 * CFDataModel, existing then added, become the rows of one SDN_XLINK variable, whatever the input
 * used. A write failure aborts the writer and surfaces as a CFPointException.
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.util.UnitConversionManager;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.CFPointConstants;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Writes the selected stations of a CF-point input (profile, timeSeries, trajectory) to a new
 * netCDF-3 CF-point file, applying the fixes the validator announces "during conversion".
 */
public class CFWriter extends Writer {
	private static final Logger logger = LogManager.getLogger(CFWriter.class);

	/** BODC lists of the SDN attribute pairs (urn, name) of a variable. */
	private static final String[][] BODC_ATTRIBUTES = {
			{ "P01", ParameterNames.SDN_PARAMETER_URN, ParameterNames.SDN_PARAMETER_NAME },
			{ "P06", ParameterNames.SDN_UOM_URN, ParameterNames.SDN_UOM_NAME },
			{ "L22", ParameterNames.SDN_INSTRUMENT_URN, ParameterNames.SDN_INSTRUMENT_NAME },
			{ "L33", ParameterNames.SDN_FALLRATE_URN, ParameterNames.SDN_FALLRATE_NAME } };

	/**
	 * Path of the file created; it is only touched inside write.
	 */
	private String outputFileAbsolutePath;
	private String originatorSoftwareName;
	private String originatorSoftwareVersion;
	/**
	 * Name passed to UnitConversionManager when a P06 unit is replaced.
	 */
	private String unitsTranslationFileName;

	/**
	 * Only stores its arguments; nothing is opened before write.
	 */
	public CFWriter(CFReader input, String outputFileAbsolutePath, String originatorSoftwareName,
			String originatorSoftwareVersion, String unitsTranslationFileName) throws CFPointException {
		this.input = input;
		this.outputFileAbsolutePath = outputFileAbsolutePath;
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
		this.unitsTranslationFileName = unitsTranslationFileName;
	}

	@Override
	public void write(List<String> cdiList) throws CFPointException {
		// From here on, indexes is read as the input station numbers to write, in output order,
		// and its length as the new INSTANCE length.
		super.write(cdiList);
		NetcdfFile in = input.getInputFile();
		List<List<String>> links = getStationLinks();
		// Both start at 1 so the dimensions are never zero. Links [[a 40-char link, a 52-char
		// link], []] give refMax 2 and linkLength 52, and a selection with no references gives 1
		// and 1.
		int refMax = 1;
		int linkLength = 1;
		for (List<String> stationLinks : links) {
			refMax = Math.max(refMax, stationLinks.size());
			for (String link : stationLinks) {
				linkLength = Math.max(linkLength, link.length());
			}
		}
		// SDN_XLINK keeps the string dimension it has in the input where its references fit.
		String linkDimName = SdnDimensionManager.STRING_DIM_PREFIX + linkLength;
		Variable inputXLink = in.findVariable(ParameterNames.SDN_XLINK);
		// The last dimension of the input SDN_XLINK is its string length. An input length of 80
		// with links of at most 52 keeps that dimension's name, while links of 90 need a new
		// dimension built from the prefix and 90.
		if (inputXLink != null && inputXLink.getDimension(inputXLink.getRank() - 1).getLength() >= linkLength) {
			linkDimName = inputXLink.getDimension(inputXLink.getRank() - 1).getShortName();
		}
		NetcdfFileWriter out = null;
		try {
			out = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, outputFileAbsolutePath);
			Map<String, Dimension> dims = new HashMap<String, Dimension>();
			for (Dimension dim : in.getDimensions()) {
				int length = dim.getLength();
				// INSTANCE takes the selection size and REFMAX the longest link list; every other
				// dimension keeps its input length.
				if (dim.getShortName().equals(ParameterNames.INSTANCE)) {
					length = indexes.length;
				} else if (dim.getShortName().equals(ParameterNames.REFMAX)) {
					length = refMax;
				}
				// Added as a shared dimension, keeping the unlimited flag. It is stored by name so
				// the variables and SDN_XLINK below can find it.
				dims.put(dim.getShortName(), out.addDimension(null, dim.getShortName(), length, true, dim.isUnlimited(), false));
			}
			// An input without REFMAX still gets one, for SDN_XLINK.
			if (!dims.containsKey(ParameterNames.REFMAX)) {
				dims.put(ParameterNames.REFMAX, out.addDimension(null, ParameterNames.REFMAX, refMax));
			}
			// Not added again when the input already has a dimension of that name.
			if (!dims.containsKey(linkDimName)) {
				dims.put(linkDimName, out.addDimension(null, linkDimName, linkLength));
			}

			for (Attribute att : in.getGlobalAttributes()) {
				out.addGroupAttribute(null, fixGlobalAttribute(att));
			}
			// Missing ones are added from an empty value, which fixGlobalAttribute replaces with
			// the current date or the stamped title.
			for (String name : List.of(ParameterNames.DATE_UPDATE, ParameterNames.TITLE)) {
				if (in.findGlobalAttribute(name) == null) {
					out.addGroupAttribute(null, fixGlobalAttribute(new Attribute(name, "")));
				}
			}

			List<Variable> copied = new ArrayList<Variable>();
			// All variables must be defined before create; their data is written only after it.
			for (Variable var : in.getVariables()) {
				// The references, whatever their input variable, are all written to SDN_XLINK.
				if (var.getShortName().equals(ParameterNames.SDN_REFERENCE) || var.getShortName().equals(ParameterNames.SDN_XLINK)) {
					continue;
				}
				List<Dimension> varDims = new ArrayList<Dimension>();
				for (Dimension dim : var.getDimensions()) {
					// Looked up by name, so each copy uses the resized output dimension, such as
					// INSTANCE at selection length.
					varDims.add(dims.get(dim.getShortName()));
				}
				Variable outVar = out.addVariable(null, var.getShortName(), var.getDataType(), varDims);
				for (Attribute att : fixVariableAttributes(var)) {
					out.addVariableAttribute(outVar, att);
				}
				// Kept as input variables, in input order, for the data phase.
				copied.add(var);
			}
			// Dimensioned as stations × REFMAX × link length.
			List<Dimension> xlinkDims = new ArrayList<Dimension>();
			xlinkDims.add(dims.get(ParameterNames.INSTANCE));
			xlinkDims.add(dims.get(ParameterNames.REFMAX));
			xlinkDims.add(dims.get(linkDimName));
			Variable xlink = out.addVariable(null, ParameterNames.SDN_XLINK, DataType.CHAR, xlinkDims);
			out.addVariableAttribute(xlink, new Attribute(ParameterNames.LONG_NAME, ParameterValues.SDN_XLINK_LONG_NAME));

			// Ends define mode; no dimension, attribute or variable can be added after this.
			out.create();
			for (Variable var : copied) {
				writeStations(out, var);
			}
			// Rows of stations with fewer links than refMax, and the ends of shorter links, stay
			// as zero chars.
			ArrayChar.D3 xlinkValues = new ArrayChar.D3(indexes.length, refMax, dims.get(linkDimName).getLength());
			Index index = xlinkValues.getIndex();
			for (int st = 0; st < links.size(); st++) {
				for (int ref = 0; ref < links.get(st).size(); ref++) {
					// setString fills the last dimension from index (st, ref, 0) onward.
					xlinkValues.setString(index.set(st, ref, 0), links.get(st).get(ref));
				}
			}
			out.write(xlink, xlinkValues);
			// Closing writes the file out. It is skipped on failure, where abort is used instead.
			out.close();
		} catch (IOException | InvalidRangeException e) {
			logger.error("Unable to write " + outputFileAbsolutePath + ": " + e.getMessage());
			if (out != null) {
				try {
					out.abort();
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
			}
			// The cause is kept on the thrown exception; an abort failure is only logged.
			throw new CFPointException("Unable to write " + outputFileAbsolutePath + ": " + e.getMessage(), e);
		}
		logger.info("CF-point file written by " + originatorSoftwareName + " " + originatorSoftwareVersion + ": " + outputFileAbsolutePath);
	}

	/**
	 * The SDN_XLINK rows of each station to write: its existing references (with updated URLs),
	 * then the added ones. References read from SDN_XLINK are keyed by position in indexes, the
	 * others by station number in the input file.
	 */
	private List<List<String>> getStationLinks() {
		boolean keyedByPosition = input.getModel().hasSDNXLinks();
		List<List<String>> links = new ArrayList<List<String>>();
		for (int st = 0; st < indexes.length; st++) {
			// For example, indexes {4, 7} looks up keys 0 and 1 in the first case, and keys 4 and
			// 7 in the second.
			int key = keyedByPosition ? st : indexes[st];
			List<String> stationLinks = new ArrayList<String>();
			// Existing references come before added ones, each list in insertion order. A key
			// absent from both maps gives an empty list.
			for (Map<Integer, List<SdnXLinkReference>> refs : List.of(input.getDataModel().getReferences_existing(), input.getDataModel().getReferences_added())) {
				if (refs.containsKey(key)) {
					for (SdnXLinkReference ref : refs.get(key)) {
						// Each reference becomes its toString text, whose length feeds linkLength
						// in write.
						stationLinks.add(ref.toString());
					}
				}
			}
			links.add(stationLinks);
		}
		return links;
	}

	/**
	 * Copies the values of the selected stations, in the order of indexes. A variable that does
	 * not run along INSTANCE is copied whole.
	 */
	private void writeStations(NetcdfFileWriter out, Variable var) throws IOException, InvalidRangeException {
		// Found by the same name it was defined with in write.
		Variable outVar = out.findVariable(var.getFullNameEscaped());
		// Scalars, and variables not led by INSTANCE, are copied whole, without filtering by the
		// selection.
		if (var.getDimensions().isEmpty() || !var.getDimension(0).getShortName().equals(ParameterNames.INSTANCE)) {
			out.write(outVar, var.read());
			return;
		}
		int[] shape = var.getShape();
		int[] origin = new int[shape.length];
		int[] outOrigin = new int[shape.length];
		// Reads one station at a time. An input shape [10, 50, 8] is read as [1, 50, 8] from
		// origin [indexes[st], 0, 0] and written at [st, 0, 0], so the output follows the
		// selection order.
		shape[0] = 1;
		for (int st = 0; st < indexes.length; st++) {
			origin[0] = indexes[st];
			outOrigin[0] = st;
			Array values = var.read(origin, shape);
			out.write(outVar, outOrigin, values);
		}
	}

	/**
	 * Returns a replacement or the attribute itself; only featureType, Conventions, date_update
	 * and title can change.
	 */
	private Attribute fixGlobalAttribute(Attribute att) {
		String name = att.getShortName();
		// The model's feature type wins over the input value when it is known.
		if (name.equals(ParameterNames.FEATURE_TYPE) && input.getModel().getFeature_type() != null) {
			return new Attribute(name, input.getModel().getFeature_type().toString());
		}
		// A text Conventions lacking the SDN value is replaced entirely, other conventions
		// included. A non-text one is kept.
		if (name.equals(ParameterNames.CONVENTIONS) && att.isString()
				&& !att.getStringValue().contains(ParameterValues.GLOBAL_ATTR_CONVENTIONS)) {
			return new Attribute(name, ParameterValues.GLOBAL_ATTR_CONVENTIONS);
		}
		// Always the time of writing, in UTC.
		if (name.equals(ParameterNames.DATE_UPDATE)) {
			return new Attribute(name, DateTools.getUTCLongAsString(new Date().getTime(), CFPointConstants.DATE_UPDATE_FORMAT));
		}
		// The input title is never kept.
		if (name.equals(ParameterNames.TITLE)) {
			// Stamped as the other writers stamp what they write.
			return new Attribute(name, SDNTools.getGeneratedByString(Format.CFPOINT, input.getModel().getFeature_type().toString(),
					ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(), originatorSoftwareName, originatorSoftwareVersion));
		}
		return att;
	}

	/**
	 * The attributes of a variable, with the announced fixes: cf_role case, EDMO and bottom depth
	 * long_name, current ship code and BODC terms (urn, label and, for a unit, the units text).
	 */
	private List<Attribute> fixVariableAttributes(Variable var) throws CFPointException {
		CFModel model = input.getModel();
		// The LinkedHashMap keeps the input attribute order. put on an existing name keeps its
		// position, while a new name such as units is appended.
		Map<String, Attribute> atts = new LinkedHashMap<String, Attribute>();
		for (Attribute att : var.getAttributes()) {
			atts.put(att.getShortName(), att);
		}
		String varName = var.getShortName();
		// The lower-cased feature type plus "_id": if the type prints as timeSeries, cf_role
		// becomes timeseries_id.
		if (atts.containsKey(ParameterNames.SDN_CF_ROLE) && model.getFeature_type() != null) {
			put(atts, ParameterNames.SDN_CF_ROLE, model.getFeature_type().toString().toLowerCase() + "_id");
		}
		if (varName.equals(ParameterNames.SDN_EDMO_CODE) && atts.containsKey(ParameterNames.LONG_NAME)) {
			put(atts, ParameterNames.LONG_NAME, ParameterValues.SDN_EDMO_CODE_LONG_NAME);
		}
		if (varName.equals(ParameterNames.SDN_BOT_DEPTH) && atts.containsKey(ParameterNames.LONG_NAME)
				&& (model.isProfile() || model.isTimeSeries() || model.isTrajectory())) {
			// For example, a trajectory gives "Bathymetric depth along <label> measurement site",
			// and a profile "Bathymetric depth at <label> measurement site".
			put(atts, ParameterNames.LONG_NAME, "Bathymetric depth " + (model.isTrajectory() ? "along " : "at ") + model.getFeature_type().getLabel() + " measurement site");
		}
		if (varName.equals(ParameterNames.SDN_CRUISE) && atts.containsKey("shipcode") && model.getShipCode() != null) {
			String shipCode = atts.get("shipcode").getStringValue();
			String code = SDNTools.getCodeWithoutSdnPrefix(shipCode);
			String codeToUse = SDNTools.getCodeWithoutSdnPrefix(model.getShipCode());
			// Compared without SDN prefixes, so only a different code triggers the replacement.
			if (!code.equals(codeToUse)) {
				// The deprecated code is replaced in the form it was written, its label with it.
				put(atts, "shipcode", shipCode.substring(0, shipCode.length() - code.length()) + codeToUse);
				if (atts.containsKey("shipname")) {
					try {
						// The label is looked up in the C17 vocabulary, and a lookup failure
						// aborts the conversion.
						put(atts, "shipname", ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(codeToUse, "C17"));
					} catch (SismerToolsException e) {
						throw new CFPointException("Unable to get the label of the ship code " + codeToUse + ": " + e.getMessage());
					}
				}
			}
		}
		for (String[] bodc : BODC_ATTRIBUTES) {
			Attribute urn = atts.get(bodc[1]);
			// An absent or non-text urn leaves the pair untouched.
			if (urn == null || !urn.isString()) {
				continue;
			}
			String code = SDNTools.getCodeWithoutSdnPrefix(urn.getStringValue());
			// An equal term from the model means nothing is changed for this list.
			String termToUse = model.getTermToUse(bodc[0], code);
			if (!termToUse.equals(code)) {
				// Written in full form, so P01 term X gives "SDN:P01::X".
				put(atts, bodc[1], "SDN:" + bodc[0] + "::" + termToUse);
				try {
					String label = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(termToUse, bodc[0]);
					put(atts, bodc[2], label);
					// For a unit, the units attribute also follows the new label, through the
					// translation file.
					if (bodc[0].equals("P06")) {
						put(atts, ParameterNames.UNIT, UnitConversionManager.getInstance(unitsTranslationFileName).getUnitConversion(label));
					}
				} catch (SismerToolsException | IOException e) {
					// Any lookup failure stops the whole conversion with a CFPointException naming
					// the term and the variable.
					throw new CFPointException("Unable to replace the deprecated term " + code + " of " + varName + ": " + e.getMessage());
				}
			}
		}
		return new ArrayList<Attribute>(atts.values());
	}

	/**
	 * Replaces or appends a text attribute under the given name.
	 */
	private static void put(Map<String, Attribute> atts, String name, String value) {
		atts.put(name, new Attribute(name, value));
	}
}
