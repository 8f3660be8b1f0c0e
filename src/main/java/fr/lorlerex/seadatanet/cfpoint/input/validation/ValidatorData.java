/*
 * Checks a NetCDF point file against a CF model and fills a CFDataModel from it. validate first
 * loads the local CDI id and EDMO code arrays into the data model. It then checks either the
 * SDN_XLINK or the SDN_REFERENCE references, depending on the model, and finally checks that
 * values flagged '9' hold their fill value. The public reference readers can be called again in
 * CONVERSION mode, but they rely on the CDI and EDMO arrays and the model that validate stores
 * first. Errors and warnings collect in two instance flags read through hasErrors and hasWarnings.
 */
package fr.lorlerex.seadatanet.cfpoint.input.validation;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFDataModel;
import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.seadatanet.SDNReferenceEmptyUriException;
import fr.lorlerex.sismer_tools.seadatanet.SDNReferenceParser;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayObject;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class ValidatorData
{
    private static final Logger logger = LogManager.getLogger(ValidatorData.class);

    /**
     * CF Model
     */
    private CFModel model;

    /**
     * NetCDF Input file
     */
    private NetcdfFile inputFile;

    /**
     * Data Model filled from the input file
     */
    private CFDataModel dataModel;

    /**
     * Set from the SDN_XLINK check result and then only ever raised to true by the value/flag
     * consistency check, so it reflects both steps.
     */
    private boolean hasErrors = false;
    /**
     * Only set from the SDN_REFERENCE check; read failures in that check are logged and leave it
     * false.
     */
    private boolean hasWarnings = false;

    /**
     * ValidatorData Constructor
     * 
     * @param inputFile
     *            : NetCDF input file
     */
    public ValidatorData(NetcdfFile inputFile)
    {
        this.inputFile = inputFile;
        // Each validator owns one data model; references added by the readers accumulate in it
        // until reinitReferences is called.
        this.dataModel = new CFDataModel();
    }

    /**
     * Validates the input file data with the specified CF model
     * 
     * @param model
     *            : CF model
     * 
     * @return the data model filled from the input file
     * @throws CFPointException
     */
    public CFDataModel validate(CFModel model) throws CFPointException
    {
        // Kept because readSDNXLink in CONVERSION mode reads the ship code from it.
        this.model = model;
        int[] indexes = null;
        // These two reads must precede the reference checks, which scope each reference with the
        // station's EDMO code and CDI id taken from the data model.
        readInputFileCDIs();
        readCFEdmosArray();
        
        // Builds the identity mapping of station positions to file rows, e.g. three CDIs give {0,
        // 1, 2}, so every station is checked.
        List<String> cdiList = dataModel.getInputFileCdiIdList();
        indexes = new int[cdiList.size()];
        for (int i = 0; i < cdiList.size(); i++)
            indexes[i] = i;

        // SDN_XLINK takes precedence: when the model has both kinds, only the XLinks are checked.
        if (model.hasSDNXLinks())
        {
            // Even in CHECK_ONLY mode this read stores each accepted reference in the data model
            // under the station position.
            this.hasErrors = readSDNXLink(indexes, cdiList, REFERENCES_CHECK_TYPE.CHECK_ONLY);
        }
        else if (model.hasSDNReferences())
        { // No need for cdi list
            try
            {
                // Any IOException or SDNXLinkException here is only logged, and the remaining
                // station rows are not read.
                this.hasWarnings = readSDNReferences(indexes, REFERENCES_CHECK_TYPE.CHECK_ONLY);
            }
            catch (IOException e)
            {
                logger.error(e.getMessage());
            }
            catch (SDNXLinkException e)
            {
                logger.error(e.getMessage());
            }

        }
        // Runs whatever the reference check returned.
        checkValueAndFlagConsistency();
        return dataModel;
    }

    /**
     * Checks that the value is the fill value wherever the flag is 9, for all data and qc variables<br>
     * Does not check data types
     */
    private void checkValueAndFlagConsistency()
    {
        // n indexes the flattened text array, while cptStations and cptRecords only serve to
        // locate a mismatch in log messages.
        int n = 0;
        int cptStations = 0;
        int cptRecords = 0;
        int nbStation = -1;
        int nbRecords = -1;
        int dims = -1;

        List<Variable> vars = inputFile.getVariables();
        for (Variable var : vars)
        {
            // Only variables with an ancillary variables attribute are checked.
            Attribute ancVarAttribute = var.findAttribute(ParameterNames.ANCILLARY_VARIABLE);
            if (ancVarAttribute != null)
            {
                Attribute fillValueAttribute = var.findAttribute(ParameterNames.FILLVALUE);
                Number fillVal = null;
                try
                {
                    // A missing fill value attribute makes this throw, and the catch skips the
                    // whole variable.
                    fillVal = fillValueAttribute.getNumericValue();
                }
                catch (Exception e)
                {
                    // If we don't find a fill value, don't do any check
                    continue;
                }
                // Names are split on single spaces. The first name that does not resolve to a
                // variable flags an error and returns, so no later variable is checked.
                String[] ancillaryVariableNames = ancVarAttribute.getStringValue().trim().split(" ");
                for (String ancillaryVariableName : ancillaryVariableNames)
                {
                    Variable qcVar = inputFile.findVariable(ancillaryVariableName);

                    // Missing quality flag variable
                    if (qcVar == null)
                    {
                        logger.error("QC variable '" + ancillaryVariableName + "' not found, variable " + var.getName());
                        hasErrors = true;
                        return;
                    }
                }

                // Only variables with exactly one QC variable get the value check; those with
                // several are skipped.
                if (ancillaryVariableNames.length == 1)
                {
                    Variable qcVar = inputFile.findVariable(ancillaryVariableNames[0]);

                    n = 0;
                    cptStations = 0;
                    cptRecords = 0;

                    dims = var.getDimensions().size();
                    int[] inShape = var.getShape();

                    // The first dimension counts stations and the second counts records per
                    // station; e.g. shape [4, 10] gives 4 stations of 10 records, and a char
                    // variable [4, 10, 8] gives the same with strings of up to 8 characters.
                    nbStation = inShape[0];
                    nbRecords = 1; // If > 1D, indicates 1 station and many records
                    if (dims >= 2) // Initialize nbRecords according to number of dimensions (3D for character, 2D or 3D for numbers)
                        nbRecords = inShape[1];

                    try
                    {
                        IndexIterator inIter = null;
                        Array varValues = var.read();
                        Array qcVarValues = qcVar.read();
                        ArrayObject textArray = null;
                        // A 3D string variable is flattened into one string per station/record,
                        // and textArray is indexed by n in the same order as the QC flags.
                        if (dims == 3 && var.getDataType().isString()) // If character
                        {
                            ArrayChar.D3 varTextValues = (ArrayChar.D3) var.read(null, inShape);
                            inIter = varTextValues.make1DStringArray().getIndexIterator();
                            textArray = varTextValues.make1DStringArray();
                        }
                        else
                        {
                            if (dims == 2)
                                inIter = varValues.getIndexIterator();
                            else inIter = varValues.getIndexIterator();
                        }
                        IndexIterator qcIter = qcVarValues.getIndexIterator();
                        // The loop is driven by the QC flags, and each pass consumes one value per
                        // flag.
                        while (qcIter.hasNext())
                        { // Just test the value and the flag

                            // Rolls over to the next station; with nbRecords 10, the 11th flag
                            // resets the record count and is reported as station 2, record 1.
                            if (cptRecords == nbRecords)
                            {
                                cptRecords = 0;
                                cptStations++;
                            }
                            cptRecords++;
                            // Flags are compared with the character '9', so the QC variable is
                            // expected to hold flags as characters.
                            byte qc = qcIter.getByteNext();
                            if (dims == 3 && var.getDataType().isString() /* TEXT */)
                            {
                                if (qc == '9')
                                { // If flag is missing
                                    // For text variables the fill value is the empty string.
                                    if (!String.valueOf(textArray.getObject(n)).isEmpty())
                                    { // And value not the fill value
                                        logger.error("value/flag inconsistency: flag indicates a missing-value, but value is not the default value, variable " + var.getName() + ", station nb " + (cptStations + 1) + ", record nb " + cptRecords);
                                        hasErrors = true;
                                    }
                                }
                            }
                            else
                            {
                                Number val = (Number) inIter.getObjectNext();

                                if (qc == '9')
                                {
                                    // The value and the fill value are compared by their string
                                    // forms, so both must print the same way to count as equal.
                                    if (!val.toString().equals(fillVal.toString()))
                                    {
                                        logger.error("value/flag inconsistency: flag indicates a missing-value, but value is not the default value, variable " + var.getName() + ", station nb " + (cptStations + 1) + ", record nb " + cptRecords);
                                        hasErrors = true;
                                    }
                                }
                            }
                            n++;
                        }
                    }
                    catch (IOException e)
                    {
                        // Read errors are printed but raise no error flag.
                        e.printStackTrace();
                    }
                    catch (InvalidRangeException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    continue;
                }
            }
        }
    }

    /**
     * Gets the list of CDIs from the input file for all the stations
     * 
     * @throws CFPointException
     */
    private void readInputFileCDIs() throws CFPointException
    {
        readCFCDIIdArray();
        ArrayChar cfCdiIds = dataModel.getCfCdiIds();
        List<String> inputFileCdiIdList = new ArrayList<String>();
        // A 1D character array holds a single station's CDI. Otherwise each row of the first
        // dimension is one station, e.g. shape [3, 20] gives three ids of up to 20 characters.
        if (cfCdiIds.getShape().length == 1)
        {
            inputFileCdiIdList.add(cfCdiIds.getString(0));
        }
        else
        {
            for (int index = 0; index < cfCdiIds.getShape()[0]; index++)
            {
                inputFileCdiIdList.add(cfCdiIds.getString(index));
            }
        }

        dataModel.setInputFileCdiIdList(inputFileCdiIdList);
    }

    /**
     * Reads the CDI array in the input file
     * 
     * @throws CFPointException
     */
    private void readCFCDIIdArray() throws CFPointException
    {
        // The CDI variable must exist and be a character variable for the cast below.
        Variable varCDI = inputFile.findVariable(ParameterNames.SDN_LOCAL_CDI_ID);

        int[] shape = varCDI.getShape();
        try
        {
            // A null origin with the full shape reads the whole variable.
            dataModel.setCfCdiIds((ArrayChar) varCDI.read(null, shape));
        }
        catch (IOException e)
        {
            logger.error(e.getClass().getName() + "\r\n" + e);
            // Failure is wrapped in CFPointException and aborts validate before any reference
            // check.
            throw new CFPointException(e.getClass().getName(), e);
        }
        catch (InvalidRangeException e)
        {
            logger.error(e.getClass().getName() + "\r\n" + e);
            throw new CFPointException(e.getClass().getName(), e);
        }

    }

    /**
     * Reads the EDMO array in the input file
     * 
     * @throws CFPointException
     */
    private void readCFEdmosArray() throws CFPointException
    {
        Variable varEdmo = inputFile.findVariable(ParameterNames.SDN_EDMO_CODE);
        int[] shape = varEdmo.getShape();
        try
        {
            // Stored as a generic Array; the readers take each station's code with getShort at its
            // row index.
            dataModel.setCfEdmos(varEdmo.read(null, shape));
        }
        catch (IOException e)
        {
            logger.error(e.getClass().getName() + "\r\n" + e);
            throw new CFPointException(e.getClass().getName(), e);
        }
        catch (InvalidRangeException e)
        {
            logger.error(e.getClass().getName() + "\r\n" + e);
            throw new CFPointException(e.getClass().getName(), e);
        }
    }

    /**
     * CHECK_ONLY reports problems and continues. CONVERSION also adds references, and read
     * failures in readSDNXLink abort it.
     */
    public enum REFERENCES_CHECK_TYPE
    {
        CHECK_ONLY, CONVERSION;
    };

    /**
     * Reads the SDN references
     * 
     * @param indexes
     * @param type
     * @return true if an empty reference was found
     * @throws SDNXLinkException
     */
    public boolean readSDNReferences(int[] indexes, REFERENCES_CHECK_TYPE type) throws IOException, SDNXLinkException
    {
        // Local result only; validate copies it into the field.
        boolean hasWarnings = false;
        Variable refs = inputFile.findVariable(ParameterNames.SDN_REFERENCE);
        ArrayChar refsArray = (ArrayChar) refs.read();
        for (int stNb = 0; stNb < indexes.length; stNb++)
        {
            // Each row of the 2D character array holds one station's reference string, and the row
            // is chosen through the index mapping.
            String href = refsArray.getString(indexes[stNb]);
            if (!href.trim().isEmpty())
            {
                if (type == REFERENCES_CHECK_TYPE.CONVERSION)
                {
                    // Only in CONVERSION mode is the reference scoped with the station's EDMO and
                    // CDI and stored, here keyed by the file row indexes[stNb].
                    SdnXLinkReference ref = new SdnXLinkReference(href);
                    ref.setScope(dataModel.getCfEdmos().getShort(indexes[stNb]), dataModel.getCfCdiIds().getString(indexes[stNb]));
                    dataModel.addReferenceExisting(indexes[stNb], ref);
                }
            }
            else
            {
                // An empty reference is only a warning, and the loop goes on to the next station.
                logger.warn("[SDN_REFERENCES references] : reference is empty");
                hasWarnings = true;
            }
        }
        return hasWarnings;
    }

    /**
     * Reads the SDN references (SDN XLINKS)
     * 
     * @param indexes
     * @param cdiList
     * @param type
     * @return true if errors were found
     * @throws CFPointException
     */
    public boolean readSDNXLink(int[] indexes, List<String> cdiList, REFERENCES_CHECK_TYPE type) throws CFPointException
    {
        boolean hasErrors = false;

        SdnXLinkReference ref = null;
        boolean someHrefsUpdated = false;
        // Retrieve string references
        Variable refs = inputFile.findVariable(ParameterNames.SDN_XLINK);

        // The REFMAX dimension gives how many reference slots each station has.
        int inputRefMax = inputFile.findDimension(ParameterNames.REFMAX).getLength();
        int[] shape = refs.getShape();
        int[] origin = new int[shape.length];
        int[] outShape = null;
        // A 2D variable is read one station row at a time; a 3D [stations, slots, chars] variable
        // is read one slot at a time, e.g. shape [5, 10, 255] gives outShape {1, 1, 255} at origin
        // {station, slot, 0}.
        if (shape.length == 2) outShape = new int[] { 1, shape[1] };
        else
            outShape = new int[] { 1, 1, shape[2] };
        // for each cdi
        for (int stInd = 0; stInd < indexes.length; stInd++)
        {
            // stInd is the position in indexes and keys the stored references, while stNb is the
            // file row read; validate passes equal values.
            int stNb = indexes[stInd];
            boolean cdiFound = false;
            boolean csrFound = false;
            boolean shipFound = false;
            origin[0] = stNb;

            for (int refNb = 0; refNb < inputRefMax; refNb++)
            {
                boolean add = true;
                origin[1] = refNb;
                try
                {
                    ArrayChar valuesArray = (ArrayChar) refs.read(origin, outShape);
                     // Empty slots are skipped.
                     if (!valuesArray.toString().isEmpty())
                    {
                        ref = SDNReferenceParser.parseReferenceRow(valuesArray.toString());
                        ref.setScope(dataModel.getCfEdmos().getShort(stNb), dataModel.getCfCdiIds().getString(stNb));
                        // With no CDI list, any reference counts as covering the station;
                        // otherwise it must reference this station's own CDI.
                        if (cdiList == null || (cdiList != null && ref.isCdiReference(cdiList.get(stInd)))) cdiFound = true;
                         if (ref.isCsrReference())
                        {
                            try
                            {
                                // A CSR reference that fails validation is not stored, but if the
                                // check itself throws, the reference is kept with a warning.
                                if (!ref.isCsrValidAndExist()) add = false;
                            }
                            catch (Exception e)
                            { // CSR check failed: warn only
                                logger.warn(e.getMessage());
                            }
                        }
                         if (ref.isShipReference())
                        {
                            shipFound = true;
                        }
                        if (add) dataModel.addReferenceExisting(stInd, ref);
                        // Tracked across all stations so that the deprecated URL warning is logged
                        // at most once.
                        someHrefsUpdated = someHrefsUpdated || ref.isHrefUpdated();
                    }
                }
                catch (IOException | InvalidRangeException | SismerToolsException | SDNXLinkException | SDNReferenceEmptyUriException | SDNXLinkBODCException e)
                {
                    // CHECK_ONLY logs the error, marks it and moves on to the next slot;
                    // CONVERSION stops the whole read with a CFPointException.
                    if (type == REFERENCES_CHECK_TYPE.CHECK_ONLY)
                    {
                        logger.error("[SDN_XLINK references] :" + e.getMessage());
                        hasErrors = true;
                    }
                    else
                    {
                        logger.error("Error reading SDN reference");
                        throw new CFPointException(e.getMessage());
                    }

                }
            }

            // Only conversion adds missing references; checking never does.
            if (type == REFERENCES_CHECK_TYPE.CONVERSION)
            {

                // If no reference found for cdi, add it to the list of added
                if (!cdiFound)
                {
                    try
                    {
                        // A station with no reference to its own CDI gets a generated CDI
                        // reference built from its EDMO code and CDI id; if building it fails, the
                        // station is left without one.
                        ref = new SdnXLinkReference();
                        String cdi = dataModel.getCfCdiIds().getString(stNb);
                        int edmo = dataModel.getCfEdmos().getShort(stNb);
                        ref.setAsCdi(edmo, cdi, true);

                        someHrefsUpdated = someHrefsUpdated || ref.isHrefUpdated();

                        // Put it on the list of added references
                        dataModel.addReferenceAdded(stInd, ref);

                    }
                    catch (SDNXLinkException | SDNXLinkBODCException e)
                    {
                        logger.error("Error creating SDN CDI reference");
                        ref = null;
                    }
                }

                // A ship reference is added only when the model has a ship code and none of the
                // station's references is a ship reference.
                if (!shipFound && model.getShipCode() != null)
                {
                    try
                    {
                        ref = new SdnXLinkReference();

                        ref.setAsShipReference(model.getShipCode());

                        someHrefsUpdated = someHrefsUpdated || ref.isHrefUpdated();

                        // Put it on the list of added references
                        dataModel.addReferenceAdded(stInd, ref);

                    }
                    catch (SDNXLinkException | SDNXLinkBODCException e)
                    {
                        logger.error("Error creating SDN SHIP code reference");
                        ref = null;
                    }
                }
            }
        }

        // One summary warning for all stations.
        if (someHrefsUpdated) logger.warn("Some SDN references use deprecated URLs. They will be updated during conversion.");

        return hasErrors;
    }

    /**
     * Gets the SDN CRUISE id from the input file
     * 
     * @return
     * @throws IOException
     */
    public String getFRadarSDNCruise() throws IOException
    {
        // The whole SDN_CRUISE character variable is read and returned as a single string.
        Variable cruiseVar = inputFile.findVariable(ParameterNames.SDN_CRUISE);
        ArrayChar cruiseArray = (ArrayChar) cruiseVar.read();
        return cruiseArray.getString();
    }

    /**
     * Gets the SDN STATION id from the input file
     * 
     * @return
     * @throws IOException
     */
    public String getFRadarSDNStation() throws IOException
    {
        // The whole SDN_STATION character variable is read and returned as a single string.
        Variable stationVar = inputFile.findVariable(ParameterNames.SDN_STATION);
        ArrayChar stationArray = (ArrayChar) stationVar.read();
        return stationArray.getString();
    }

    public void reinitReferences()
    {
        // Both readers only ever add references, so call this between two reads of the same file,
        // e.g. a check followed by a conversion.
        dataModel.reinitReferences();
    }

    public boolean hasErrors()
    {
        return hasErrors;
    }

    public boolean hasWarnings()
    {
        return hasWarnings;
    }

}
