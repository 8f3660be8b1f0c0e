/*
 * Converts the model held by an OdvReader into a CF point file through a CFPointWriterManager. The
 * constructor checks the station list. loadCFPointMetadata then builds the dimension manager, the
 * global attributes, the SDN metadata variables, the coordinate variables and the geophysical
 * variables, in that order. Each variable is stored by name in mapVariables and also registered
 * with the writer. setDataValue collects values into mapStationData, which is shared with the
 * writer. updateDimensions, writeHeader, removeEmptyVars, writeData and finish then hand the
 * current dims and the collected data to the writer.
 */
package fr.lorlerex.seadatanet.odv.output.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.CFPointWriterManager;
import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.SdnGlobalAttribute;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.util.UnitConversionManager;
import fr.lorlerex.seadatanet.cfpoint.variable.GeophysicalVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.ISdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnBotDepthVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCrs;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnCruiseVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnEdmoCodeVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnLocalCdiIdVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnQcVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnStationVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnT;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnVocabVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnX;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnXLinkVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnY;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnZ;
import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.resources.Intern;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.seadatanet.odvsdn2cfpoint.exceptions.ConverterException;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.ICollection;
import sdn.vocabulary.interfaces.IElement;
import sdn.vocabulary.interfaces.VocabularyException;

import ucar.ma2.DataType;
import ucar.nc2.Dimension;

/**
 * The Class CFPointMgr.
 */
public class CFPointMgr {

    /** The Constant logger. */
    private static final Logger logger = LogManager.getLogger(CFPointMgr.class);

    /** The cf point writer manager. */
    private CFPointWriterManager myCFPointWriterManager;

    /** The input. */
    private OdvReader input;

    /** The input type. */
    private InputType inputType;

    /** The map variables. */
    private Map<String, ISdnVariable> mapVariables;

    /** The map station data. */
    private Map<String, Object> mapStationData;

    /** The dims. */
    private SdnDimensionManager dims;

    /**
     * Translates a P06 unit label into the unit string written to the file, through
     * getUnitConversion. It is taken from getInstance using the translation file name passed to
     * the constructor.
     */
    private UnitConversionManager unitConversionManager;

    /**
     * Instantiates a new cf point manager.
     * 
     * @param input
     *            the input
     * @param outputPath
     *            the output path
     * @param unitsTranslationFileName
     *            the units translation file name
     * @param stationsToWrite
     *            the stations to write
     * @throws ConverterException
     *             the converter exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public CFPointMgr(OdvReader input, String outputPath, String unitsTranslationFileName, List<Station> stationsToWrite)
            throws ConverterException, IOException {
        this.input = input;
        // The maximum is computed before the size check. On an empty list it returns -1 without
        // failing, so the station error below is the one reported for an empty list.
        int nbMaxRecord = getNbMaxRecords(stationsToWrite);

        // A size is never negative, so this is true only for an empty list.
        if (stationsToWrite.size() <= 0) {
            throw new ConverterException(MessagesODV.ERROR_NB_MAX_STATION_INVALID);
        }
        // For example, stations that all report 0 records give a maximum of 0 and are rejected
        // here.
        if (nbMaxRecord <= 0) {
            throw new ConverterException(MessagesODV.ERROR_NB_MAX_RECORD_INVALID);
        }

        // The writer and the other state are set up only after both checks have passed.
        this.myCFPointWriterManager = new CFPointWriterManager(outputPath);
        this.mapVariables = new HashMap<>();
        this.inputType = input.getModel().getInputType();
        this.mapStationData = new HashMap<>();
        this.unitConversionManager = UnitConversionManager.getInstance(unitsTranslationFileName);

    }

    /**
     * Returns the largest getNbRecord of the stations, or -1 for an empty list. For example,
     * stations with 3, 7 and 5 records give 7.
     */
    private int getNbMaxRecords(List<Station> stationsToWrite) {
        int max = -1;
        for (Station st : stationsToWrite) {
            if (st.getNbRecord() > max) {
                max = st.getNbRecord();
            }
        }
        return max;
    }

    /**
     * Load metadata from input. It can be global attributes and/or SDN
     * variables.
     * 
     * @param stationsToWrite
     *            the stations to write
     * @throws ConverterException
     *             the converter exception
     */
    public void loadCFPointMetadata(List<Station> stationsToWrite, int maxNbRefs, String originatorSoftwareName,
            String originatorSoftwareVersion) throws ConverterException {
        // The order matters. getDimensions and getSDNXlinkDimensions read dims, so the dimensions
        // must be loaded first. The coordinates string returned by loadCoordinateVariables is
        // passed into every geophysical variable, so coordinates come before geophysical
        // variables.
        try {
            loadSdnDimensions(stationsToWrite);
            loadGlobalAttributes(originatorSoftwareName, originatorSoftwareVersion);
            loadSDNVariables(stationsToWrite, maxNbRefs);
            String coordinatesRefString = loadCoordinateVariables();
            loadGeophysicalVariables(coordinatesRefString);

        } catch (Exception e) {
            // Every failure, including a ConverterException thrown deeper down, is wrapped in one
            // ERROR_CREATING_CFPOINT_METADATA exception with the original as its cause.
            e.printStackTrace();
            logger.error(e.getMessage());
            throw new ConverterException(MessagesODV.ERROR_CREATING_CFPOINT_METADATA, e);
        }

    }

    /**
     * Load sdn dimensions.
     * 
     * @param stationsToWrite
     *            the stations to write
     */
    private void loadSdnDimensions(List<Station> stationsToWrite) {
        // Same maximum as getNbMaxRecords: the largest record count of any station, or -1 for
        // none.
        int maxRecords = -1;
        for (Station st : stationsToWrite) {
            if (st.getNbRecord() > maxRecords)
                maxRecords = st.getNbRecord();
        }

        Integer maxZ = null;
        Integer maxT = null;
        // Profiles lay their records along Z and every other type lays them along T, leaving the
        // other size null. For example, a profile input with at most 120 records gives maxZ 120
        // and maxT null.
        if (inputType == InputType.PROFILE) {
            maxZ = maxRecords;
        } else {
            maxT = maxRecords;

        }

        // The instance dimension gets one entry per station to write.
        dims = new SdnDimensionManager(stationsToWrite.size(), maxZ, maxT);

    }

    /**
     * Load sdn global attributes.
     * 
     * @param originatorSoftwareName
     *            the originator software name
     * @param originatorSoftwareVersion
     *            the originator software version
     */
    private void loadGlobalAttributes(String originatorSoftwareName, String originatorSoftwareVersion) {

        // This local variable hides the inputType field. An NA input type leaves it as the empty
        // string.
        String inputType = "";
        if (input.getModel().getInputType() != InputType.NA) {
            inputType = input.getModel().getInputType().toString();
        }
        // The title string is built from the CF point format, the input type, the model variant,
        // and the originator software name and version.
        String title = SDNTools.getGeneratedByString(Format.CFPOINT, inputType, input.getModel().getVariant().toString(),
                originatorSoftwareName, originatorSoftwareVersion);
        SdnGlobalAttribute globattr = new SdnGlobalAttribute(inputType, title);
        myCFPointWriterManager.addGlobalAttributes(globattr);

    }

    /**
     * Load sdn variables.
     * 
     * @param stationsToWrite
     *            the stations to write
     * @throws ConverterException
     *             the converter exception
     */
    private void loadSDNVariables(List<Station> stationsToWrite, int maxNbRefs) throws ConverterException {

        // EDMO
        SdnEdmoCodeVariable sdnEdmoCode = new SdnEdmoCodeVariable(getDimensions(false, false, false));
        // The EDMO code variable has only the per-instance dimension.
        mapVariables.put(sdnEdmoCode.getVarName(), sdnEdmoCode);
        this.addVariableToCFPoint(sdnEdmoCode);

        // The cruise variable uses the instance dimension plus STRING_METADATA (the string80
        // flag).
        SdnCruiseVariable sdnCruise = new SdnCruiseVariable(getDimensions(false, true, false), getSdnCruiseLongName(inputType));

        // SDN:CRUISE (add comments as attribute of the cruise variable)
        String commentsWithoutLineSeparator = "";

        // Only a non-empty comment block adds the attribute. It is split on the platform line
        // separator, and empty lines and generated-by lines are dropped. The remaining lines are
        // joined with no separator, so "a", "", "b" gives "ab". If every line is dropped, the
        // attribute is still added, as an empty string.
        String comments = input.getModel().getComments();
        if ((comments != null) && (!comments.isEmpty())) {
            String[] commentsArray = comments.split(System.getProperty("line.separator"));

            for (int i = 0; i < commentsArray.length; i++) {

                if ((!commentsArray[i].isEmpty()) && (!SDNTools.isGeneratedByStringLine(commentsArray[i]))) {
                    commentsWithoutLineSeparator = commentsWithoutLineSeparator + commentsArray[i];
                }
            }
            sdnCruise.addVariableAttribute("comment", commentsWithoutLineSeparator);

        }

        String startDate = null;
        String endDate = null;

        // Counts the stations across all cruises of the input model, not only the stations being
        // written.
        int nbInputStations = 0;
        for (Cruise cr : input.getModel().getCruises().values()) {
            for (Station st : cr.getStations()) {
                nbInputStations++;
            }
        }

        // SDN:CRUISE
        if ((nbInputStations > 1) && (input.getModel().getCruises().size() == 1)) {
            // Start and end dates are set only for a single cruise holding more than one station.
            // Each value is turned into a Date (milliseconds since the epoch) and formatted as
            // yyyy-MM-dd.
            Iterator iterator = input.getModel().getCruises().keySet().iterator();
            if (iterator.hasNext()) {
                String cruise = (String) iterator.next();

                startDate = DateTools.getLocaleDateAsString("yyyy-MM-dd",
                        new Date(input.getModel().getCruises().get(cruise).getStartDate()));
                endDate = DateTools.getLocaleDateAsString("yyyy-MM-dd",
                        new Date(input.getModel().getCruises().get(cruise).getEndDate()));
            }
        }
        // Missing or empty dates add no attribute.
        if ((startDate != null) && (!startDate.isEmpty())) {
            sdnCruise.addVariableAttribute("start_date", startDate);
        }
        if ((endDate != null) && (!endDate.isEmpty())) {
            sdnCruise.addVariableAttribute("end_date", endDate);
        }

        // Each variable is both kept in mapVariables under its name, so later lookups by name
        // work, and registered with the writer.
        this.mapVariables.put(sdnCruise.getVarName(), sdnCruise);
        this.addVariableToCFPoint(sdnCruise);

        // SDN:STATION
        SdnStationVariable sdnStation = new SdnStationVariable(getDimensions(false, true, false));

        // The station variable uses the same instance by STRING_METADATA shape as the cruise
        // variable.
        this.mapVariables.put(sdnStation.getVarName(), sdnStation);
        this.addVariableToCFPoint(sdnStation);

        // SDN:LOCAL_CDI_ID (<input type>_id)
        SdnLocalCdiIdVariable sdnLocalCdi = new SdnLocalCdiIdVariable(getDimensions(false, true, false),
                inputType.toString().toLowerCase() + "_id");

        // The variable name comes from the input type's string, lower-cased, with "_id" appended.
        // An input type whose string is PROFILE gives profile_id.
        this.mapVariables.put(sdnLocalCdi.getVarName(), sdnLocalCdi);
        this.addVariableToCFPoint(sdnLocalCdi);

        // SDN:XLINK
        SdnXLinkVariable sdnXlink = new SdnXLinkVariable(getSDNXlinkDimensions());

        // Xlink values are laid out per instance, per reference (up to refMax), per STRING_SDNREF
        // character.
        this.mapVariables.put(sdnXlink.getVarName(), sdnXlink);
        this.addVariableToCFPoint(sdnXlink);

        // sdn_bot_depth
        SdnBotDepthVariable sdnBotDepth = null;
        // Trajectory bottom depth gets one value per record (the max flag adds the T dimension).
        // Profile and time series bottom depth get one value per instance.
        switch (inputType) {
        case PROFILE:
            sdnBotDepth = new SdnBotDepthVariable(getDimensions(false, false, false), CFModel.FEATURE_TYPE.profile);
            break;
        case TIMESERIES:
            sdnBotDepth = new SdnBotDepthVariable(getDimensions(false, false, false), CFModel.FEATURE_TYPE.timeSeries);
            break;
        case TRAJECTORY:
            sdnBotDepth = new SdnBotDepthVariable(getDimensions(true, false, false), CFModel.FEATURE_TYPE.trajectory);
            break;
        default:
            break;
        }

        this.mapVariables.put(sdnBotDepth.getVarName(), sdnBotDepth);
        this.addVariableToCFPoint(sdnBotDepth);

    }

    /**
     * Gets the sdn cruise long name.
     * 
     * @param inputType
     *            the input type
     * @return the sdn cruise long name
     */
    private String getSdnCruiseLongName(InputType inputType) {
        // Maps the input type to its Intern label and appends " grouping label". Any other type
        // leaves the label empty, giving " grouping label" with a leading space.
        String longName = "";
        switch (inputType) {
        case PROFILE:
            longName = Intern.PROFILE;
            break;
        case TIMESERIES:
            longName = Intern.TIMESERIES;
            break;
        case TRAJECTORY:
            longName = Intern.TRAJECTORY;
            break;
        default:
            break;
        }
        return longName + " " + "grouping label";

    }

    /**
     * Gets the sdn xlink variable dimensions.
     * 
     * @return the sdn dimensions
     */
    private List<Dimension> getSDNXlinkDimensions() {
        // The dimension order is instance, reference maximum, then the SDN reference string
        // length.
        List<Dimension> listDimensions = new ArrayList<Dimension>();
        listDimensions.add(dims.getDimInstance());
        listDimensions.add(dims.getRefMax());
        listDimensions.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_SDNREF));
        return listDimensions;
    }

    /**
     * Gets the sdn variable dimensions.
     * 
     * @param max
     *            the max
     * @param string80
     *            the string 80
     * @param string40
     *            the string 40
     * @return the dimensions
     * @throws ConverterException
     *             the converter exception
     */
    private List<Dimension> getDimensions(boolean max, boolean string80, boolean string40) throws ConverterException {
        // The two string flags cannot both be set, because a variable gets at most one
        // string-length dimension.
        if ((string80) && (string40)) {
            throw new ConverterException("variable dimension is incorrect: shall be STRING40 OR STRING80");
        }
        // The list always starts with the instance dimension. The max flag adds Z for profiles and
        // T for the other types. For example, getDimensions(true, false, true) on a trajectory
        // gives instance, maxT and STRING_DATA.
        List<Dimension> listDimensions = new ArrayList<Dimension>();
        listDimensions.add(dims.getDimInstance());
        if (max) {
            if (inputType == InputType.PROFILE) {
                listDimensions.add(dims.getDimMaxZ());
            } else {
                listDimensions.add(dims.getDimMaxT());
            }
        }
        if (string80) {
            listDimensions.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_METADATA));
        }
        if (string40) {
            listDimensions.add(dims.getDimension(SdnDimensionManager.dim_ID.STRING_DATA));
        }
        return listDimensions;
    }

    /**
     * Load sdn coordinates variables (x,y,z,t).
     * 
     * @return the coordinates attribute string
     * @throws Exception
     *             the exception
     */
    private String loadCoordinateVariables() throws Exception {

        SdnX longitude = null;
        SdnY latitude = null;
        SdnT time = null;
        SdnZ z = null;
        // This blank parameter is replaced in the non-gauge branch. In the gauge case it is never
        // read for optional attributes, because the isGauge guard below skips them.
        Parameter zParameter = new Parameter();
        String varName;
        String standardName;
        String longName;
        String unit;
        String sdnParameterUrn;
        String sdnParameterName;
        String sdnUomUrn;
        String sdnUomName;
        boolean isGauge = false;

        // For gauge time series, Z is described from the fixed P01 depth code through the
        // vocabulary manager: its label, its P06 unit and the URNs built from both. Every other
        // input describes Z from the model's z parameter.
        if ((inputType == InputType.TIMESERIES) && (input.getFormat() == Format.ODV_SDN_GAUGE)) {
	    isGauge = true;
            // If timeseries gauge data, the z parameter is DEPTH
            // (ADEPZZ01) :

            String depthCodeP01 = "ADEPZZ01";

            varName = ParameterNames.DEPTH;
            standardName = ParameterValues.Z_DEPTH;
            longName = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP01Label(depthCodeP01);

            IElement unitElt = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP06OfP01(depthCodeP01);
            // The unit written to the file is the translated label, while sdnUomName keeps the raw
            // P06 label.
            unit = unitConversionManager.getUnitConversion(unitElt.getLabel());
            sdnParameterUrn = SDNMappingParameter.SEMANTIC_HEADER_SDN_P01 + depthCodeP01;
            sdnParameterName = longName;
            sdnUomUrn = SDNMappingParameter.SEMANTIC_HEADER_SDN_P06 + unitElt.getKey();
            sdnUomName = unitElt.getLabel();

        } else {
            // Z parameter management
            zParameter = input.getModel().getzParameter();

            // Both helpers throw a ConverterException when the z parameter is neither pressure,
            // depth nor height.
            varName = getZVarName(zParameter);
            standardName = getZStandardName(zParameter);
            longName = zParameter.getLabelP01();
            unit = unitConversionManager.getUnitConversion(zParameter.getLabelP06());

            sdnParameterUrn = zParameter.getObjectURN();
            sdnParameterName = zParameter.getLabelP01();
            sdnUomUrn = zParameter.getUnitURN();
            sdnUomName = zParameter.getLabelP06();
        }

        // Shapes by type: profiles have x, y and t per instance and z per record. Time series have
        // t per record and x, y and z per instance. Trajectories have all four per record.
        switch (inputType) {
        case PROFILE:
            longitude = new SdnX(getDimensions(false, false, false));
            latitude = new SdnY(getDimensions(false, false, false));
            time = new SdnT(getDimensions(false, false, false));
            z = new SdnZ(varName, getDimensions(true, false, false), longName, standardName, unit, sdnParameterUrn, sdnParameterName,
                    sdnUomUrn, sdnUomName);

            break;
        case TIMESERIES:
            longitude = new SdnX(getDimensions(false, false, false));
            latitude = new SdnY(getDimensions(false, false, false));
            time = new SdnT(getDimensions(true, false, false));
            z = new SdnZ(varName, getDimensions(false, false, false), longName, standardName, unit, sdnParameterUrn, sdnParameterName,
                    sdnUomUrn, sdnUomName);
            break;
        case TRAJECTORY:
            longitude = new SdnX(getDimensions(true, false, false));
            latitude = new SdnY(getDimensions(true, false, false));
            time = new SdnT(getDimensions(true, false, false));
            z = new SdnZ(varName, getDimensions(true, false, false), longName, standardName, unit, sdnParameterUrn, sdnParameterName,
                    sdnUomUrn, sdnUomName);
            break;
        default:
            break;
        }

        // Instrument (L22) and fall-rate (L33) attributes come only from a real z parameter, never
        // from the fixed gauge depth.
        if ((z != null) && (!isGauge)) {

            addSdnOptionnalAttributes(z, zParameter.getInstrument_L22_code(),
                    zParameter.getFall_rate_L33_code());
        }

        // Fill values are attached before the variables are registered with the writer.
        longitude.addDefaultFillValue();
        latitude.addDefaultFillValue();
        time.addDefaultFillValue();
        z.addDefaultFillValue();
        this.mapVariables.put(longitude.getVarName(), longitude);
        this.addVariableToCFPoint(longitude);
        this.mapVariables.put(latitude.getVarName(), latitude);
        this.addVariableToCFPoint(latitude);

        // create specific variable "crs" which holds coordinates system
        // reference
        SdnCrs crs = new SdnCrs();
        // The crs variable carries the coordinate reference system as its own variable, registered
        // between the latitude and time variables.
        mapVariables.put(crs.getVarName(), crs);
        addVariableToCFPoint(crs);
        // The one-argument-pair overload writes the default crs value at station 0, record 0. A
        // null quality leaves its quality byte at 0.
        setDataValue(crs.getVarName(), new Value(ParameterValues.SDN_CRS_DEFAULT_VALUE, null));

        this.mapVariables.put(time.getVarName(), time);
        this.addVariableToCFPoint(time);
        this.mapVariables.put(z.getVarName(), z);
        this.addVariableToCFPoint(z);

        // Return var list for coordinates attribute
        return myCFPointWriterManager.getCoordinatesAttributeString(longitude, latitude, z, time);
    }

    /**
     * Gets the z standard name.
     * 
     * @param zParameter
     *            the z parameter
     * @return the z standard name
     * @throws ConverterException
     *             the converter exception
     */
    private String getZStandardName(Parameter zParameter) throws ConverterException {
        // The tests run in a fixed order (pressure, then depth, then height), and the first match
        // wins. getZVarName uses the same order, so the name and the standard name always agree.
        if (zParameter.isPress()) {
            return ParameterValues.Z_PRESSURE;
        } else if (zParameter.isDepth()) {
            return ParameterValues.Z_DEPTH;
        } else if (zParameter.isHeight()) {
            return ParameterValues.Z_HEIGHT;
        } else {
            throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_Z_VARIABLE_NAME_NOT_FOUND, zParameter.getCodeP01()));
        }
    }

    /**
     * Gets the z var name.
     * 
     * @param zParameter
     *            the z parameter
     * @return the z var name
     * @throws ConverterException
     *             the converter exception
     */
    public String getZVarName(Parameter zParameter) throws ConverterException {
        // Same test order as getZStandardName. For example, a depth parameter gives the DEPTH name
        // here and Z_DEPTH there.
        if (zParameter.isPress()) {
            return ParameterNames.PRESS;
        } else if (zParameter.isDepth()) {
            return ParameterNames.DEPTH;
        } else if (zParameter.isHeight()) {
            return ParameterNames.HEIGHT;
        } else {
            throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_Z_VARIABLE_NAME_NOT_FOUND, zParameter.getCodeP01()));
        }
    }

    /**
     * Load geophysical variables.
     * 
     * @param coordinates
     *            the coordinates
     * @throws ConverterException
     *             the converter exception
     * @throws CFPointException
     *             the cF point exception
     */
    private void loadGeophysicalVariables(String coordinates) throws ConverterException, CFPointException {
        // The iteration follows the LinkedHashMap insertion order, which is the order of the
        // model's parameter keys.
        Map<String, Parameter> mapGeophysicalParameter = this.getGeophysicalParameters();

        Iterator itp = mapGeophysicalParameter.keySet().iterator();
        while (itp.hasNext()) {
            String paramCode = (String) itp.next();
            Parameter param = mapGeophysicalParameter.get(paramCode);

            // The unit comes from the P06 label through the same translation table as the Z unit.
            String unit = unitConversionManager.getUnitConversion(param.getLabelP06());

            // NUMERIC parameters become DOUBLE variables and TEXT parameters become CHAR
            // variables. Any other type stops the conversion.
            DataType dataType = null;
            if (param.getParameterType() == Parameter.ParameterType.NUMERIC) {
                dataType = DataType.DOUBLE;
            } else if (param.getParameterType() == Parameter.ParameterType.TEXT) {
                dataType = DataType.CHAR;
            } else {
                throw new ConverterException("unknown parameter type (numerical or textual) for parameter " + param.getCodeLocal()
                        + "(" + param.getCodeP01() + ")");
            }

            // Every geophysical variable has one value per record. Text variables also get the
            // STRING_DATA length dimension, so a profile text variable is shaped instance, maxZ,
            // STRING_DATA.
            List<Dimension> listGeophysicalDimensions = getDimensions(true, false, param.getParameterType() == Parameter.ParameterType.TEXT);
            GeophysicalVariable gv = new GeophysicalVariable(paramCode, dataType, listGeophysicalDimensions, param.getCodeLocal(),
                    coordinates, unit, param.getObjectURN(), param.getLabelP01(), param.getUnitURN(), param.getLabelP06());

            // Text variables get an empty-string fill value. Numeric variables get the default
            // fill value, and any failure there is rethrown unchanged.
            if (param.getParameterType() == Parameter.ParameterType.TEXT) {
                // empty fill value for text variables
                gv.addVariableAttribute(ParameterNames.FILLVALUE, "");

            } else {
                try {
                    gv.addDefaultFillValue();
                } catch (CFPointException e) {
                    throw e;
                }
            }
            // Unknown or empty L22 and L33 codes add no attribute, as handled in
            // addSdnOptionnalAttributes.
            addSdnOptionnalAttributes(gv, param.getInstrument_L22_code(),
                    param.getFall_rate_L33_code());

            // The variable is stored under its name, which is the parameter's unique name.
            // setDataValue and writeData use that name to find it.
            mapVariables.put(gv.getVarName(), gv);
            this.addVariableToCFPoint(gv);
        }

    }

    /**
     * Gets the geophysical parameters.
     * 
     * @return the geophysical parameters
     */
    private Map<String, Parameter> getGeophysicalParameters() {
        // Keyed by unique name. A repeated unique name keeps the first key's position but takes
        // the later parameter.
        Map<String, Parameter> mapGeophysical = new LinkedHashMap<String, Parameter>();

        Iterator itp = input.getModel().getParameters().keySet().iterator();
        while (itp.hasNext()) {
            Integer indiceParam = (Integer) itp.next();
            Parameter aParam = input.getModel().getParameters().get(indiceParam);

            // The parameter at index 0 is never included. Non-gauge time series also skip any
            // parameter whose P01 code equals the z parameter's, since Z is already written as a
            // coordinate. Gauge time series keep all the others, because their Z is the fixed
            // depth built separately. Other input types give an empty map.
            switch (input.getModel().getInputType()) {
            case PROFILE:
            case TRAJECTORY:
                if (indiceParam != 0) {
                    mapGeophysical.put(aParam.getUniqueName(), aParam);
                }
                break;
            case TIMESERIES:
                if ((indiceParam != 0) && (input.getFormat() == Format.ODV_SDN_GAUGE)) {
                    mapGeophysical.put(aParam.getUniqueName(), aParam);
                } else if ((indiceParam != 0) && (!aParam.getCodeP01().equals(input.getModel().getzParameter().getCodeP01()))) {
                    mapGeophysical.put(aParam.getUniqueName(), aParam);
                }
                break;
            default:
                break;
            }
        }
        return mapGeophysical;
    }

    /**
     * Adds the sdn optionnal attributes.
     * 
     * @param var
     *            the var
     * @param sdnInstrumentCode
     *            the sdn instrument code
     * @param sdnFallrateCode
     *            the sdn fallrate code
     */
    private void addSdnOptionnalAttributes(SdnVocabVariable var, String sdnInstrumentCode, String sdnFallrateCode) {
        // An empty code is skipped. A code missing from the L22 list, or a vocabulary failure,
        // only logs a warning and leaves the variable without the instrument attribute.
        if (!sdnInstrumentCode.isEmpty()) {
            ICollection collec;
            try {
                collec = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getVocabList("L22");
                if (collec.hasElementFromKey(sdnInstrumentCode)) {
                    var.setInstrument(collec.getElementFromKey(sdnInstrumentCode).getLabel(), sdnInstrumentCode);
                } else {
                    logger.warn(sdnInstrumentCode + " " + "L22" + "  code unknown");
                }
            } catch (VocabularyException e) {
                logger.warn(sdnInstrumentCode + " " + "L22" + "  code unknown");
            }
        }
        // The same lookup, done against the L33 list for the fall-rate code.
        if (!sdnFallrateCode.isEmpty()) {
            ICollection collec;
            try {
                collec = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getVocabList("L33");
                if (collec.hasElementFromKey(sdnFallrateCode)) {
                    var.setFall_rate(collec.getElementFromKey(sdnFallrateCode).getLabel(), sdnFallrateCode);
                } else {
                    logger.warn(sdnFallrateCode + " " + "L33" + "  code unknown");
                }
            } catch (VocabularyException e) {
                logger.warn(sdnFallrateCode + " " + "L33" + "  code unknown");
            }
        }

    }

    /**
     * Adds the variable to CFPoint file.
     * 
     * @param current
     *            the current
     * @throws ConverterException
     *             the converter exception
     */
    public void addVariableToCFPoint(ISdnVariable current) throws ConverterException {
        // A variable that fails the SDN compliance check stops the conversion. When the writer
        // returns an extra ancillary variable, that variable is also stored by name so values and
        // writes can reach it.
        if (current.isSDNCompliant()) {

            ISdnVariable currentAncillary = this.myCFPointWriterManager.addSdnVariable(current);
            if (currentAncillary != null) {
                mapVariables.put(currentAncillary.getVarName(), currentAncillary);
            } 
        } else {
            throw new ConverterException(MessageFormat.format(MessagesODV.ERROR_SDN_NOT_COMPLIANT, current.getVarName()));
        }

    }


    /**
     * Sets the data value (scalar values, station variables).
     * 
     * @param variableName
     *            the variable name
     * @param value
     *            the value
     * @throws CFPointException
     *             the cF point exception
     */
    public void setDataValue(String variableName, Value value) throws CFPointException {
        // A scalar value goes to station 0, record 0.
        setDataValue(variableName, value, 0, 0);
    }

    /**
     * Sets the data value (station level) scalar values.
     * 
     * @param variableName
     *            the variable name
     * @param value
     *            the value
     * @param indiceStation
     *            the indice station
     * @throws CFPointException
     *             the cF point exception
     */
    public void setDataValue(String variableName, Value value, int indiceStation) throws CFPointException {
        // A per-station value goes to record 0 of that station.
        setDataValue(variableName, value, indiceStation, 0);
    }

    /**
     * Sets the data value at station and record level.
     * 
     * @param variableName
     *            the variable name
     * @param value
     *            the value
     * @param indiceStation
     *            the indice station
     * @param indiceRecord
     *            the indice record
     * @throws CFPointException
     *             the cF point exception
     */
    public void setDataValue(String variableName, Value value, int indiceStation, int indiceRecord) throws CFPointException {
        // The quality byte defaults to 0 when the value carries none.
        byte qv = 0;
        Object valueValue = value.getValue();

        // In gauge input, every DEPTH value is replaced by the default fill value, converted to a
        // double, and flagged with the missing-value QC flag, whatever the input held.
        if ((input.getFormat() == Format.ODV_SDN_GAUGE) && (variableName.equals(ParameterNames.DEPTH))) {
            qv = SdnQcVariable.MISSING_VALUE_FLAG;
            valueValue = Double.valueOf(ParameterValues.DEFAULT_FILLVALUE).doubleValue();
        } else if (value.getQualityValue() != null) {
            qv = value.getQualityValue();
        }

        // The writer stores the value in mapStationData. writeData and removeEmptyVars later read
        // that map back by variable name through mapVariables.
        myCFPointWriterManager.setDataValue(dims, mapVariables, mapStationData, variableName, valueValue, qv, indiceStation,
                indiceRecord);

    }

    /**
     * Update dimensions. STRING_METADATA, STRING_SDNREF, STRING_DATA,
     * STRING_VALUES
     * 
     * @param textVars
     *            the text variables
     * @param stringMetadataLength
     *            the string metadata length
     * @param stringLinksLength
     *            the string links length
     * @param maxNbRefs
     *            the max number of references
     * @throws Exception
     *             the Exception
     */
    public void updateDimensions(List<Parameter> textVars, int stringMetadataLength, int stringLinksLength, int maxNbRefs) throws Exception
{
        // Each update returns a new dimension manager that replaces dims, so the next update and
        // writeHeader see the resized dimensions. The order is reference maximum, metadata string,
        // SDN reference string, then data string.
        dims = myCFPointWriterManager.updateRefmaxDimension(dims, maxNbRefs);
        dims = myCFPointWriterManager.updateStringMetadataDimension(dims, stringMetadataLength);
        dims = myCFPointWriterManager.updateStringSdnRefDimension(dims, stringMetadataLength, stringLinksLength);

        // The data string length is the longest STRING40 length among the text parameters, or -1
        // if there are none.
        int stringDataLength = getDataDimensionsMaxLength(textVars);

        // The data string dimension gets the names of all listed parameters, together with the
        // metadata, link and data lengths.
        dims = myCFPointWriterManager.updateStringDataDimension(dims, getTextVarsNames(textVars), stringMetadataLength, stringLinksLength,
                stringDataLength);
    }

    private int getDataDimensionsMaxLength(List<Parameter> textVars) {
        // Starts at -1, so an empty list or a list with no TEXT parameters returns -1. Lengths of
        // 12 and 30 give 30.
        int max = -1;
        for (Parameter param : textVars) {
            if ((param.getParameterType() == Parameter.ParameterType.TEXT) && (param.getMaxString40Length() > max)) {
                max = param.getMaxString40Length();
            }
        }
        return max;
    }

    private List<String> getTextVarsNames(List<Parameter> textVars) throws ConverterException {
        // Every parameter in the list is named, whatever its type, in list order.
        List<String> textVarsNames = new ArrayList<>();
        for (Parameter param : textVars) {
            textVarsNames.add(param.getUniqueName());
        }
        return textVarsNames;
    }

    /**
     * Write data.
     *
     * @throws ConverterException
     *             the converter exception
     */
    public void writeData() throws ConverterException {
        // Writes the collected data of each variable in turn. The first failure is wrapped in a
        // ConverterException and stops the remaining writes.
        Iterator it = mapStationData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> currentStationData = (Map.Entry<String, Object>) it.next();
            try {
                myCFPointWriterManager.writeDataToVariable(dims, mapVariables.get(currentStationData.getKey()),
                        currentStationData.getValue());

            } catch (Exception e) {
                throw new ConverterException(e);
            }
        }
    }

    /**
     * Finish.
     * 
     * @throws Exception
     *             the exception
     */
    public void finish() throws Exception {
        // Hands the end of the writing over to the writer manager.
        myCFPointWriterManager.finish();
    }

    /**
     * Remove GeophysicalVariable with empty data _FillValue (ie only
     * missing_value data). This variable and its ancillary variables are
     * removed (ie not written on disk). The variables created in memory are
     * not deleted.
     * 
     * @throws IOException
     */
    public void removeEmptyVars() throws IOException {
        // Only variables that received data are checked. A geophysical variable whose values are
        // all the default is removed, with its ancillary variables, through the writer.
        Iterator it = mapStationData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> currentStationData = (Map.Entry<String, Object>) it.next();
            ISdnVariable var = mapVariables.get(currentStationData.getKey());
            if ((var instanceof GeophysicalVariable) && (((GeophysicalVariable) var).isAllValuesDefault())) {
                myCFPointWriterManager.removeVariableWithAncillary(var);
            }
        }
    }

	/**
	 * Writes the header with the current dims, so resizing by updateDimensions must happen before
	 * this call to take effect.
	 */
	public void writeHeader() throws IOException {
		myCFPointWriterManager.writeHeader(dims);
	}

}
