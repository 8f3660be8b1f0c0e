/*
 * Reads a MedATLAS text file line by line and splits it into a cruise header block, one header
 * block per station, and data lines. From the headers it builds a Cruise with its Stations, and it
 * counts and checks each station's data records. readMetadata drives the scan and calls
 * parseMetaDatas lazily: the cruise block is parsed when the first station opens, and each station
 * block when its first data line is met. parseStation walks the station header with a
 * StationHandler cursor and passes the comment section to parseComment, which hands lines to the
 * additional-information, SDN mapping and SDN reference parsers. Most problems are logged and
 * folded into the shared flags bodcTermError and hasError, which the constructor turns into a
 * MedatlasReaderException once reading ends.
 */
package fr.lorlerex.medatlas.input;

import fr.lorlerex.medatlas.config.Properties;
import fr.lorlerex.medatlas.exceptions.MedatlasReaderException;
import fr.lorlerex.medatlas.model.Cruise;
import fr.lorlerex.medatlas.model.DataType;
import fr.lorlerex.medatlas.model.ParseElement;
import fr.lorlerex.medatlas.model.Station;
import fr.lorlerex.medatlas.model.Value;
import fr.lorlerex.medatlas.parameters.MedatlasParameter;
import fr.lorlerex.medatlas.resources.Intern;
import fr.lorlerex.medatlas.resources.MessagesMedatlas;
import fr.lorlerex.medatlas.validator.metadata.CruiseMetadataValidator;
import fr.lorlerex.medatlas.validator.metadata.StationMetadataValidator;
import fr.lorlerex.sismer_tools.CoordinateTools;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNReferenceEmptyUriException;
import fr.lorlerex.sismer_tools.seadatanet.SDNReferenceParser;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;

import sdn.vocabulary.interfaces.VocabularyException;

public class MetadataReader {

    private static final Logger logger = LogManager.getLogger(MetadataReader.class);

    /**
     * Number of fixed cruise header lines. The cruise block line at this index is read as the
     * first data type line, and any further data type lines must follow it directly.
     */
    private int FIXED_CRUISE_LENGTH = 5;
    
    /**
     * These parse elements are resolved from the Properties singleton once, when the class is
     * initialised, so the configuration must be loadable at that point.
     */
    protected static final ParseElement E_STATION_NB_PARAM = Properties.getInstance().getParseElement(
            Intern.parseElt_station_nbparameters);
    protected static final ParseElement E_STATION_SENSOR_DEPTH = Properties.getInstance().getParseElement(
            Intern.parseElt_station_sensordepth);
    protected static final ParseElement E_STATION_SAMPLING_RATE = Properties.getInstance().getParseElement(
            Intern.parseElt_station_samplingRate);
    protected static final ParseElement E_STATION_SDN_BODC_V1 = Properties.getInstance().getParseElement(
            Intern.parseElt_station_sdn_bodcV1_object);
    protected static final ParseElement E_STATION_SDN_BODC_V2 = Properties.getInstance().getParseElement(
            Intern.parseElt_station_sdn_bodcV2_object);
    protected static final ParseElement E_STATION_DATE = Properties.getInstance().getParseElement(
            Intern.parseElt_station_date);
    protected static final ParseElement E_STATION_SDN_SUBJECT = Properties.getInstance().getParseElement(
            Intern.parseElt_station_sdn_subject);
    protected static final ParseElement E_STATION_EDMO = Properties.getInstance().getParseElement(
            Intern.parseElt_station_edmocode);
    protected static final ParseElement E_STATION_LOCAL_CDI_ID = Properties.getInstance().getParseElement(
            Intern.parseElt_station_localcdiid);
    protected static final ParseElement E_STATION_GLOBAL_QCFLAG = Properties.getInstance().getParseElement(
            Intern.parseElt_station_globalQCFlag);
    
    /**
     * When null or empty, readMetadata skips the file scan and only runs the CDI list and record
     * count steps on the current cruise.
     */
    protected String filePath;
    /**
     * parseCruise fills the cruise header, and readMetadata appends one Station for each station
     * header line, in file order.
     */
    protected Cruise cruise;
    /**
     * When true, the first line must start with the line marker, and manageError throws instead of
     * logging.
     */
    protected boolean strict;
    /**
     * Set by failed vocabulary lookups, data type checks, SDN mapping terms and ship code
     * mismatches. The constructor throws if it is set after reading.
     */
    protected boolean bodcTermError = false;
    
    /**
     * Maps each P09 code read in a station header to the code that replaced it.
     * parseSDNMappingParameters uses it to find a parameter whose mapping line still uses the old
     * code.
     */
    protected HashMap<String, String> p09ReplacementMap = new HashMap<>();

    /**
     * representation of parameters encountered in the file (no duplicates)
     */
    private LinkedHashMap<String, MedatlasParameter> parameterList;

    /**
     * Input type of the station parsed most recently. parseStation overwrites it, and
     * parseMetaDatas copies it onto that station.
     */
    private MedatlasValidator.InputType inputType;
    /**
     * Becomes true once any SDN reference row is parsed, and is never reset.
     */
    private boolean sdnRefExist;
    /**
     * Only ever switched on, by an SDN mapping line that uses the V1 vocabulary form.
     */
    private boolean vocabV1;

    /**
     * Captured at the end of readMetadata, with one entry per station. An entry is null for a
     * station that has no local CDI id.
     */
    private List<String> inputFileCdiIdList;

    /**
     * Per-station flag. parseStation resets it, parseComment sets it after a mapping block parses
     * without error, and addSDNMetadata reads it next.
     */
    private boolean hasSDNMappingParameter;
    
    /**
     * Per-station flag. parseStation resets it and sets it when the SURFACE SAMPLES keyword line
     * is recognised.
     */
    private boolean surfaceSamplesFound;

	/**
	 * Collects instrument (L22) and fall-rate (L33) codes by parameter subject from the SDN
	 * mapping lines of all stations.
	 */
	private SDNOptions sdnOptions;

	/**
	 * Becomes true once a station has a LOCAL_CDI_ID or an SDN mapping. From then on, later
	 * stations missing these fields or an EDMO code are flagged as errors.
	 */
	private boolean isSDNMedatlas;
	
	/**
	 * Limits ship code mismatch reporting to the first mismatch found in the file.
	 */
	private boolean atLeastOneShipCodeError;

    /**
     * Opened by readMetadata. closeBuffer closes both readers.
     */
    private InputStreamReader inputStreamReader = null;
    private BufferedReader br = null;

    /**
     * Set by value/flag inconsistencies in data lines and by station headers flagged in error. The
     * constructor throws when it is set.
     */
    private boolean hasError;
    
    /**
     * Reads all metadata and counts data lines during construction, so a returned instance already
     * holds the full Cruise. After reading, the checks run in a fixed order, each raising a
     * MedatlasReaderException: BODC term errors first, then other errors, then an empty station
     * list. Use of the V1 vocabulary only logs a warning. Errors raised inside readMetadata, such
     * as a record count mismatch, surface before any of these checks.
     */
    public MetadataReader(String filePath, String edmo_code, boolean strict) throws MedatlasReaderException,
            SismerToolsException, VocabularyException {
    	this.isSDNMedatlas = false;
        this.filePath = filePath;
        
        
		logger.info("read file: " + filePath);
        this.parameterList = new LinkedHashMap<>();
        this.cruise = new Cruise();
        this.strict = strict;
        this.sdnOptions = new SDNOptions();
        this.atLeastOneShipCodeError = false;
		readMetadata(edmo_code);
		if(this.isVocabV1()){
			logger.warn(MessageFormat.format(MessagesMedatlas.warning_bodcV1, filePath));	
		}
		if(bodcTermError){
			throw new MedatlasReaderException("There are some errors on BODC terms.");
		}
		if(hasError){
			throw new MedatlasReaderException("There are some errors in file " + filePath);
		}
		if(cruise.getStationList().isEmpty()){
			throw new MedatlasReaderException("no station found in file "+filePath);
		}
	}


	/**
	 * Reads the whole file into memory and decodes it with the charset chosen by Tika's
	 * CharsetDetector, then appends two platform line separators. The separate detect() call only
	 * feeds debug logging when confidence exceeds 60. The decoded text is returned whatever the
	 * confidence.
	 */
	public static String fileAnyEncodingToString(File f) throws IOException {
		byte[] byteData;
		try (FileInputStream in = new FileInputStream(f)) {
			byteData = IOUtils.toByteArray(in);
		}
    	// Find the best encoding of the file.
    	CharsetDetector detector = new CharsetDetector();
        String unicodeData = detector.getString(byteData, null);
        unicodeData += System.getProperty("line.separator") + System.getProperty("line.separator");
    	CharsetMatch match = detector.detect();
    	
    	if (match != null && match.getConfidence() > 60) {

			logger.debug("{} has a detected encoding: {}", f.getName(), match.getName());
	    	if (match.getLanguage() != null) {
				logger.debug("{} has a detected language: {}", f.getName(), match.getLanguage());
	    	}
    	}
    	
    	return unicodeData;
		
	}


	/**
	 * Returns the upper-cased name of the best charset match for the file content. A path that is
	 * not a regular file raises IllegalArgumentException. An IOException while reading becomes an
	 * UnsupportedOperationException that asks for an explicit encoding. The finally block closes
	 * the stream on every path.
	 */
	private static String autoDetectEncoding(File f) {
    	if(!f.isFile()) {
            throw new IllegalArgumentException("The file '"+f.getAbsolutePath() +"' is not a file, could not detect encoding.");
    	}
    	
    	InputStream is = null;
    	try {
    		is = new BufferedInputStream(new FileInputStream(f));
    		// Find the best encoding of the file.
    		CharsetDetector detector = new CharsetDetector();
            detector.setText(is);
            
        	CharsetMatch match = detector.detect();
            // Locale.ENGLISH keeps the upper-casing independent of the default locale, so the name
            // passed to Charset.forName does not change with the machine's settings.
            return match.getName().toUpperCase(Locale.ENGLISH);
    		
    	} catch (IOException e) {
	    	StringBuffer msg = new StringBuffer();
	    	msg.append("Could not detect the encoding for file: ");
	    	msg.append(f.getAbsolutePath()); 
	    	msg.append("\n Specify explicitly the encoding.");
	    	throw new UnsupportedOperationException(msg.toString());
    	} finally {
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException e) {
    				// nothing more to do with the stream
    			}
    		}
    	}
	}
    
	/**
	 * Joins each parameter's default value in parameter map order, each followed by one space. For
	 * example, defaults -99.9 and 9999 give "-99.9 9999 ". readMetadata compiles this as a regular
	 * expression and matches it against the same layout built from a data line, to find records
	 * made only of default values.
	 */
	private String defaultValuesToString(Station st) {
		String res = "";
        for (Map.Entry<Integer, MedatlasParameter> param : st.getParametersMap().entrySet()) {
        	res += param.getValue().getDefault() + " ";
	    }
        return res;
	}


	/**
     * method discriminating data and metadata in a medatlas file and pre-write metadata to a Map
     *
     * @throws MedatlasReaderException 
     * @throws SismerToolsException 
     * @throws VocabularyException 
     */
    private void readMetadata(String edmo_code) throws MedatlasReaderException, SismerToolsException, VocabularyException {
            // Each line falls into the first case that matches. A line starting with the marker
            // plus the cruise reference opens a new block in map. While the key is 0, every line
            // joins the cruise block. Other marker lines join the current block. The first
            // non-marker line after a station header starts that station's data. Later non-blank,
            // non-marker lines are data records.
            logger.debug("read metadata "+ filePath);
            
            // allow metadata update without filePath
            if(filePath != null && !filePath.isEmpty()) {
            
            // Header lines of each block, keyed by block number: 0 is the cruise header and n is
            // station n. All header lines stay in memory until reading ends.
            HashMap<Integer, List<String>> map = new HashMap<Integer, List<String>>();
            
            Charset encoding = null;
            try {
	            // If the detected charset is unsupported, the stack trace is printed and encoding
	            // stays null, so the reader falls back to the platform default charset.
	            String detectedEncoding = autoDetectEncoding(new File(filePath));
	        	encoding = Charset.forName(detectedEncoding);
	        	logger.debug("detected encoding: " + encoding);
            } catch(UnsupportedCharsetException e) {
            	e.printStackTrace();
            }
	        try  {
	        	if(encoding != null) {
		            this.inputStreamReader = new InputStreamReader(new FileInputStream(filePath), encoding);
	        	}
	        	else {
		            this.inputStreamReader = new InputStreamReader(new FileInputStream(filePath));
	        	}
	            this.br = new BufferedReader(inputStreamReader);
	        } catch (FileNotFoundException e) {
                logger.error("error while opening input file");
                closeBuffer();
                throw new MedatlasReaderException(e.getMessage());
            }
	        
	        List<String> metadatas = new ArrayList<>();

	    	String currentLine = null;
	    	String cruiseRef = null;
	    	// Counts header blocks: -1 before the first block, 0 for the cruise header, n for
	    	// station n.
	    	int metadataKey = -1;
	    	// Zero-based index of the line being read. Messages add one to report one-based line
	    	// numbers.
	    	int numLine = 0;
	    	Station currentStation = null;

	        Pattern patternAllDefault = null;
	        Matcher matcher = null;
	        
        	try {
		        while (( currentLine = br.readLine()) != null ) {
		        	// The cruise reference is taken from the first line only. Every block-opening
		        	// line must then start with the marker followed by that reference.
		        	if(cruiseRef==null) {
		        		
		        		// In strict mode, a first line without the marker aborts the read. The
		        		// outer handler catches this exception and rethrows its message as a new
		        		// MedatlasReaderException.
		        		if (strict && ! currentLine.startsWith(Intern.file_first_med)) {
		        			br.close();
		        			throw new MedatlasReaderException("MedATLAS first line must start with '*'");
		        		}
		        		cruiseRef = Properties.getInstance().getParseElement(Intern.parseElt_cruise_ref).readValue(currentLine);
		        	}
		        	if ( currentLine.startsWith(Intern.file_first_med+cruiseRef) ) {
		        		
		        		// first line of a station
		        		metadatas = new ArrayList<String>();
		        		metadatas.add(currentLine);
		        		// The first block gets key 0 and only collects the cruise lines. From key
		        		// 1 on, each opening line also creates a Station whose start position is
		        		// the zero-based index of this header line.
		        		metadataKey++;
		                map.put(metadataKey, metadatas);
		                if ( metadataKey > 0 ) {
		                	// if metadata of the cruise is found parse its metadata
		                	if(currentStation == null) {
		                		parseMetaDatas(0,map,edmo_code);
		                	}
		                    Station st = new Station();
		                    cruise.addStation(st);
		                    st.setStartPosition(numLine);
		                    logger.trace("station " + metadataKey + " metadata start line " + (numLine + 1));
		                    currentStation = st;
		                }
		                
	                }
		            
		            // station metadata
		            else if ( metadataKey == 0 ) metadatas.add(currentLine);
		    
		            // rest of metadata
	                else if (currentLine.startsWith(Intern.file_first_med)) metadatas.add(currentLine);
	                
  		            else if ( currentStation != null && currentStation.getStartDataposition() == -1 && ! currentLine.startsWith(Intern.file_first_med)) {
		            	// parse data
		                
		                //  first data line of station is the true data start line, even if it is equal to default values.
		            	try {
			            	// A start data position of -1 marks a station whose header is not yet
			            	// parsed. Setting it here, to the one-based line of this record, makes
			            	// this branch run once per station. The header must be parsed before
			            	// the pattern is built, because parseStation fills the parameter map
			            	// that supplies the defaults.
			            	currentStation.setStartDataposition(numLine+1);
			            	parseMetaDatas(metadataKey,map,edmo_code);
			            	
			            	// create the pattern using the default values
			    	        patternAllDefault = Pattern.compile(defaultValuesToString(currentStation));
    			            
			    	        // data record
				            List<Value> parsedValues = parseValues(currentLine, currentStation, numLine+1);
				            
				            matcher = patternAllDefault.matcher(parsedValuesToString(parsedValues));
				            if ( matcher.matches() && currentStation.getNbRecords() != currentStation.getNbRecordsReal()+1) {
				            		br.close();
				                    throw new MedatlasReaderException("Line " + (numLine + 1) + "  (station line number =" + (currentStation.getNbRecordsReal()+1) + ") is a last default values record line, but the RECORD LINES is " + currentStation.getNbRecords());
				            }
				            // Counted after the check, unlike the later data lines, so the check adds
				            // this line itself.
				            currentStation.incrementRealDataLinesNb();
			            	
		                    logger.trace("station " + metadataKey + " data start line " + (numLine + 1));
		            	} catch (Exception e) {
		    				// report formatting error
		    				logger.error(e.getMessage());
		                    // Any failure on a first data line is logged and rethrown, ending the
		                    // read. Examples are a station header that cannot be parsed, or a line
		                    // with fewer flag characters than values. The outer handler wraps it
		                    // in a MedatlasReaderException.
		                    throw e;
		            	}
		            }
		            
		            else if ( ! currentLine.startsWith(Intern.file_first_med) && ! currentLine.trim().isEmpty()) {
		                // remaining data lines
		            	currentStation.incrementRealDataLinesNb();
		            	// data record
		            	try{
		            		List<Value> parsedValues = parseValues(currentLine, currentStation, numLine+1);
				            matcher = patternAllDefault.matcher(parsedValuesToString(parsedValues));
				            if ( matcher.matches() && currentStation.getNbRecords() != currentStation.getNbRecordsReal()) {
				            		br.close();
				                    throw new MedatlasReaderException("Line " + (numLine + 1) + "  (station line number =" + (currentStation.getNbRecordsReal()+1) + ") is a last default values record line, but the RECORD LINES is " + currentStation.getNbRecords());
				            }
		            	}catch(MedatlasReaderException e){
		            		// Rethrown as is, so the default-record error is not swallowed by the
		            		// generic handler below.
		            		throw e;
				        } catch (Exception e) {
		            		logger.error("error parsing line " + (numLine + 1));
		                }
		            }
		            
		            // Advances for every line, blank lines included, so stored positions stay true
		            // file line indexes.
		            numLine++;
	                
	                
	        	}
        	}	
        	catch (Exception e) {
                 // Any failure in the scan, whatever its type, is rethrown as a
                 // MedatlasReaderException with the original message, after both readers are
                 // closed.
                 logger.error("error while reading input file " + filePath + ", line " + (numLine+1));
                 logger.debug(currentLine);
                 closeBuffer();
                 throw new MedatlasReaderException(e.getMessage());
            }
            	 
            try {
                br.close();
            } catch (IOException e) {
                logger.error("error while closing input file " + filePath);
                throw new MedatlasReaderException(e.getMessage());
            }
            }
            
            // Both steps also run when filePath is empty. The CDI list is taken after every parsed
            // station has its id. The record check compares each station's RECORD LINES with the
            // data lines counted above.
            this.inputFileCdiIdList = getCDIsList();
            checkStationsRecordsNumber();
    }
    
    /**
     * Joins the parsed values in order, each followed by one space, in the same layout as
     * defaultValuesToString. A whole-line regex match therefore means every value equals its
     * parameter's default.
     */
    private String parsedValuesToString(List<Value> parsedValues) {
    	String res = "";
		for (Value val : parsedValues) {
			res += val.getValue() + " ";
		}
		return res;
	}


	/**
	 * Splits a data line on single spaces. The last token is the QC flag string, one character per
	 * value, and the other non-empty tokens are the values. flagCpt counts only non-empty tokens,
	 * so it indexes both the flag character and the parameter map key. Example: "  12.5  -99.9 19"
	 * gives 12.5 with flag '1' and -99.9 with flag '9'.
	 */
	private List<Value> parseValues(String readedLine, Station st, int lineNb) {
		String[] splitLine = readedLine.split(" ");
        char [] qcValue = splitLine[splitLine.length-1].toCharArray();
        List<Value> valueList = new ArrayList<>();
        int flagCpt = 0;
        
        for (int i = 0; i < splitLine.length-1; i++) {
        	if (!splitLine[i].isEmpty()) {
        		Value aValue = new Value(splitLine[i],qcValue[flagCpt]);
	        	// Flag '9' marks a missing value, so it must pair with the parameter's default,
	        	// and the reverse. A mismatch either way is logged and sets hasError, but the
	        	// value is kept and parsing goes on.
	        	if(String.valueOf(aValue.getQualityValue()).equals("9") && 
	        	!String.valueOf(aValue.getValue()).equals(st.getParametersMap().get(flagCpt).getDefault())) {
	        		logger.error("Value/flag inconsistency: flag indicates a missing-value, but value is not the default value. Line "+
	        				lineNb+", parameter nb. "+(flagCpt+1) + ", station " + st.getLocalcdiId() + "." );
	        		hasError = true;
	        	}
	        	if(String.valueOf(aValue.getValue()).equals(st.getParametersMap().get(flagCpt).getDefault()) && 
	        	!String.valueOf(aValue.getQualityValue()).equals("9")) {
	        		logger.error("Value/flag inconsistency: flag indicates a non missing-value, but value is the default value. Line "+
	        				lineNb+", parameter nb. "+(flagCpt+1)+ ", station " + st.getLocalcdiId() + "." );
	        		hasError = true;
	        	}
	        	valueList.add(aValue);
	        	flagCpt++;
        	}
        }
		return valueList;
	}


	/**
     * parse metadatas, all but global and parameters metadatas
     *
     * @throws MedatlasReaderException
     * @throws SismerToolsException 
     * @throws VocabularyException 
     */
    private void parseMetaDatas(int stationNumber, HashMap<Integer, List<String>> map, String edmo_code) throws MedatlasReaderException, SismerToolsException, VocabularyException {
        // Only the entry whose key equals stationNumber is handled. Key 0 is the cruise header;
        // key n is the station at list index n-1, which readMetadata has already added to the
        // cruise.
        for ( Map.Entry<Integer, List<String>> entry : map.entrySet() ) {
            if ( entry.getKey() == stationNumber ) {
                if ( entry.getKey() == 0 ) {
                    cruise = parseCruise(entry.getValue(), cruise);
                }
                else {
                    Station station = cruise.getStationList().get(entry.getKey()-1);
                    StationHandler sh = parseStation(entry.getKey()-1, entry.getValue());
                    // Errors reported by the handler are folded into the reader-wide flags, which
                    // the constructor checks after reading.
                    if (sh.isBodcTermError()) {
                    	bodcTermError = true;
                    }
                    if (sh.hasError()) {
                    	hasError = true;
                    }
                    // getInputType() returns the field that parseStation just set for this
                    // station. addSDNMetadata must come after parseStation, because it reads the
                    // per-station mapping flag and the parsed DM history.
                    station.setInputType(getInputType());
                    addSDNMetadata(station, edmo_code);
                }
            }
        }
    }

	/**
	 * Applies only to stations without an SDN_parameter_mapping block. A given EDMO code replaces
	 * the station's own, and the local CDI id is always overwritten. It comes from the first DM
	 * history line when that line starts with the Coriolis prefix. Otherwise it joins cruise
	 * reference, station number and data type with underscores, e.g. "ABC", 4 and "XY" give
	 * "ABC_4_XY".
	 */
	private void addSDNMetadata(Station station, String edmo_code) {
		if (!hasSDNMappingParameter){
			if(edmo_code != null) {
				station.setEdmoCode(edmo_code);
			}
			
			String coriolisStart = "Coriolis station id : ";
			if(station.getDmHistory().startsWith(coriolisStart )){
				/*if a CORIOLIS LOC CDI id is detected in DM history, it will be used as the LOC CDI id.
				 * Field "Coriolis station ID" must be the first line of the section*/
				String dMHistoryFirstLine = station.getDmHistory().split(System.getProperty("line.separator"))[0];
				// The id is the rest of the first line after the prefix: "Coriolis station id :
				// 12345" yields "12345".
				station.setLocalcdiId(dMHistoryFirstLine.substring(coriolisStart.length(),dMHistoryFirstLine.length()));
			}
			else {
				station.setLocalcdiId(cruise.getReference()+"_"+station.getNumber()+"_"+station.getDataType());
			}
		}
	}

    /**
     * parse cruise metadatas
     *
     * @param sCruise
     * @param cr
     * @return
     * @throws MedatlasReaderException
     */
    protected Cruise parseCruise(List<String> sCruise, Cruise cr) throws MedatlasReaderException {

        CruiseMetadataValidator validator = new CruiseMetadataValidator(strict);
        Properties prop = Properties.getInstance();

        String dataTypeKeyword = prop.getParseElement(Intern.parseElt_cruise_dataType).getKeyWord();

        // line 1
        cr = validator.checkLine1(sCruise.get(0), cr);

        // line 2
        cr = validator.checkLine2(sCruise.get(1), cr);

        // line 3
        cr = validator.checkLine3(sCruise.get(2), cr);

        // line 4
        cr = validator.checkLine4(sCruise.get(3), cr);

        // line 5
        cr = validator.checkLine5(sCruise.get(4), cr);

        int i;

        // data type
        DataType dt = null;
        
        // A failing data type check sets bodcTermError instead of aborting, so the rest of the
        // cruise header is still parsed, and dt is then added as it stands.
        try {
            dt = validator.checkDataType(sCruise.get(FIXED_CRUISE_LENGTH));
        } catch (MedatlasReaderException e) {
        	bodcTermError  = true;
        }
        cr.addDataType(dt);

        // Data type lines continue while lines start with the data type keyword. At the first
        // other line, i is left on it, and that line is taken as the comment keyword line. If
        // every remaining line is a data type, i equals the block size and no comment is read.
        for( i=(FIXED_CRUISE_LENGTH+1) ; i < sCruise.size() ; i++ ) {
            if ( sCruise.get(i).startsWith(dataTypeKeyword) ) {
                try {
					dt = validator.checkDataType(sCruise.get(i));
				} catch (MedatlasReaderException e) {
					bodcTermError = true;
				}
                cr.addDataType(dt);
            }
            else break;
        }

        // comments
        StringBuilder comment = new StringBuilder();
        for ( int j=i ; j < sCruise.size() ; j++) {
            // The comment keyword line is only validated. The lines after it are validated and
            // collected as the cruise comment, each ending with the platform line separator.
            if ( i == j ) validator.checkComment(sCruise.get(i), true, j);
            else {
                String cLine = validator.checkComment(sCruise.get(j), false, j);
                comment.append(cLine);
                comment.append(System.getProperty("line.separator"));
            }
        }
        
        
        cr.setComment(comment.toString());
        // Data type errors found inside the validator itself are carried over to the reader flag.
        if(validator.isBodcTermError()){
        	bodcTermError = true;
        }
        
        return cr;
    }
    

    /**
     * parse metadata of one station
     *
     * @param stationIndex
     * @param sStation
     * @return
     * @throws MedatlasReaderException
     * @throws SismerToolsException 
     * @throws VocabularyException 
     */
    protected StationHandler parseStation(int stationIndex, List<String> sStation) throws MedatlasReaderException, SismerToolsException, VocabularyException {

    	hasSDNMappingParameter = false;
    	surfaceSamplesFound = false;
        StationMetadataValidator validator = new StationMetadataValidator(strict);
        Properties prop = Properties.getInstance();
        // The station must already sit in the cruise list at stationIndex; readMetadata adds it
        // when its header block opens.
        StationHandler sh = new StationHandler(cruise.getStationList().get(stationIndex));

        String line = sStation.get(sh.getStationRelativeLineNb());

        // line 1
        sh = validator.checkLine1(line, sh);
        
        // verifying that data type is present in cruise header
        boolean foundInCruiseHeader = false;
        // A data type missing from the cruise header is only logged and sets no error flag.
        for(DataType dt : cruise.getDataTypes()) {
        	if(sh.getStation().getDataType().equals(dt.getCode())) {
        		foundInCruiseHeader = true;
        	}
        }
        if(!foundInCruiseHeader) {
        	logger.error("Error in station data type:" + sh.getStation().getDataType() + ". The type was not found in cruise header. Line "+sh.getAbsoluteStationLine());
        }

        sh.incrementRelativeNumber();
        line = sStation.get(sh.getStationRelativeLineNb());

        // line 2
        sh = validator.checkLine2(line, sh);

        sh.incrementRelativeNumber();
        line = sStation.get(sh.getStationRelativeLineNb());

        // line 3
        sh = validator.checkLine3(line, sh);

        MedatlasParameter param = null;
        int realNbParam = 0;
        List<String> paramsList = new ArrayList<>();
        // Expects getNbParams parameter lines, a value set by the line checks above. A line that
        // fails validation ends the loop early, and realNbParam keeps the count actually read,
        // which later sets how many SDN mapping lines are expected.
        for(int i=0 ; i < sh.getStation().getNbParams() ; i++) {

            sh.incrementRelativeNumber();
            line = sStation.get(sh.getStationRelativeLineNb());

            try {
                // checking parameter line
                param = validator.checkLineParameter(line, sh.getAbsoluteStationLine());
                
                String p09Code = param.getCode();
                // A duplicate code is only warned about; the parameter is still added to the
                // station.
                if(paramsList.contains(p09Code)) {
                	logger.warn("Parameter "+p09Code + " is duplicate in MedATLAS station header");
                }
                paramsList.add(p09Code);
                String replacementP09 = null; 
                try {
					// The line number passed is one-based: station start index plus relative line
					// plus one. With a replacement, the parameter takes the new code and label,
					// and the old code is remembered for the mapping lookup. If the vocabulary
					// check throws, the original code stays and bodcTermError is set.
					replacementP09 = checkBODCTerm(param.getCode(), "P09", param.getCode(), 
							sh.getStation().getStartPosition() + sh.getStationRelativeLineNb()+1);
					if(replacementP09 != null) {
						param.setCode(replacementP09);
						param.setFullName(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getLabel(replacementP09, "P09"));
						p09ReplacementMap.put(p09Code, replacementP09);
					} else {
						param.setCode(p09Code);
					}
				} catch (Exception e) {
					bodcTermError = true;
				}
                // parameterList keeps the first parameter seen for each code across all stations.
                // Later duplicates are not stored there but are still added to their station.
                if (!parameterList.containsKey(param.getCode())) {
                    parameterList.put(param.getCode(), param);
                }
                sh.getStation().addParameter(param);

                realNbParam++;
            } catch (Exception e) {
            	logger.warn("error reading parameter line " + sh.getAbsoluteStationLine() + ", NB PARAMETERS value is " 
            			+sh.getStation().getNbParams() + ", but found " + realNbParam);
                // Stepping back undoes the increment for the failed line, so the next increment
                // lands on it again and it is checked as the global QC line.
                sh.decrementRelativeNumber();
                break;
            }
        }

        sh.incrementRelativeNumber();
        line = sStation.get(sh.getStationRelativeLineNb());

        // Global QC flag if exist
        sh = validator.checkLineGlobal(line, sh);

        sh.incrementRelativeNumber();
        line = sStation.get(sh.getStationRelativeLineNb());

        // DC history first line
        sh = validator.checkDCHistoryFirstLine(line, sh);
        

        sh.incrementRelativeNumber();
        line = sStation.get(sh.getStationRelativeLineNb());

        // DC history second line
        sh = validator.checkDCHistorySecondLine(line, sh);

        sh.incrementRelativeNumber();
        line = sStation.get(sh.getStationRelativeLineNb());

        // DM history first line
        sh = validator.checkDMHistoryFirstLine(line, sh);

        sh.incrementRelativeNumber();
        line = sStation.get(sh.getStationRelativeLineNb());

        // DM history second line
        sh = validator.checkDMHistorySecondLine(line, sh);

        // The cursor now points at the comment keyword line, which parseComment validates first.
        sh.incrementRelativeNumber();

        // Comments
        try {
			// A vocabulary error is logged with the one-based station number and rethrown, ending
			// the read.
			sh = parseComment(sh, sStation, realNbParam, validator);
		} catch (VocabularyException e) {
			logger.error("error in station " + (stationIndex+1));
			throw e;
		}
        
        // The surface samples block has two lines: the keyword line, then a line whose text after
        // the first character is appended to the keyword value with a line separator. In strict
        // mode the inner manageError throws; the outer handler catches it and throws again with
        // the station-level message. A missing line also lands in the outer handler.
        try {
	        // surface samples
	        line = sStation.get(sh.getStationRelativeLineNb());
	        if (validator.checkSurfaceSampleKeyword(line)) {
	        	
	        	surfaceSamplesFound = true;
	            String surfSampleLine2 = sStation.get(sh.getStationRelativeLineNb() + 1);
	            if (validator.checkSurfaceSample(surfSampleLine2)) {
	            	try{
		    			sh.getStation().setSurfaceSamples(
		    					prop.getParseElement(Intern.parseElt_station_surface).readValue(line) 
		    			+ System.getProperty("line.separator") 
		    			+ surfSampleLine2.substring(1));
	            	}catch(Exception e){
	    				manageError("Line " + sh.getAbsoluteStationLine() + " not valid (station) :" + line);
	    			}
	            }
	        }
        } catch (Exception e) {
			String msg = "Station header, station starting at line " + sh.getStation().getStartPosition() + " check SURFACE SAMPLE Keyword";
			
			manageError(msg);
        }
            
            // The input type comes from this station's parameters and is stored in the reader
            // field. If the parameters match no known layout, getInputType throws and the whole
            // read ends.
            inputType = getInputType(sh.getStation());
            logger.debug("input type detected :"+  inputType.name());

        return sh;

    }

    /**
     * parse SDN Reference lines, as long as the lines are SDN reference rows
     * @param sh
     * @param sStation
     * @param validator
     * @return
     * @throws SismerToolsException 
     */
    private StationHandler parseSdnReferences(StationHandler sh, List<String> sStation, StationMetadataValidator validator) throws SismerToolsException {
    	// Consumes consecutive SDN reference rows from the cursor, dropping each row's first
    	// character before parsing. It stops at the first other line or at the end of the block.
    	// Parsed, empty-URI and invalid rows all advance the cursor, so the loop always
    	// progresses. Exceptions other than the three caught ones pass up to parseComment.
    	String line; 
    	
        boolean someHrefsUpdated = false;
        while( sh.getStationRelativeLineNb() < sStation.size() ) {
        	line = sStation.get(sh.getStationRelativeLineNb()).substring(1);
        	if(SDNReferenceParser.isSdnReferencesRow(line)) {
        		try {
					SdnXLinkReference ref = SDNReferenceParser.parseReferenceRow(line);
					sh.getStation().addSdnXLinkReference(ref);
					sdnRefExist = true;

					sh.incrementRelativeNumber();
					// References to the station's own CDI get no further check. A CSR reference
					// that is not found only warns. A ship code that differs from the cruise
					// header's is an error, reported once per file, and also sets bodcTermError.
					if(!ref.isCdiReference(sh.getStation().getLocalcdiId())) {
						if(ref.isCsrReference()) {
							if(!ref.isCsrValidAndExist()) {
								logger.warn("SDN Reference to CSR has not been found in the catalogs "+ref.getHref());
							}
						} else if(ref.isShipReference()){
							if(!atLeastOneShipCodeError && !ref.getShipCode().equals(this.cruise.getShipcode())) {
								// The cursor has already moved past this row, so one is subtracted
								// to report the row's own line.
								logger.error("ship code in the cruise header and the SDN Reference line " +
										(sh.getAbsoluteStationLine()-1)+" are not consistent. Codes shall be identical");
								logger.warn("ship codes will not be checked in following stations. Please check them manually");
								atLeastOneShipCodeError = true;
								bodcTermError=true;
							}
						}
					}
					
					// Deprecated URLs are collected over all rows and reported with one warning
					// per call.
					someHrefsUpdated = someHrefsUpdated || ref.isHrefUpdated();

				} catch (SDNXLinkException e) {
					logger.error("invalid SDN Reference line " + sh.getAbsoluteStationLine());
					sh.incrementRelativeNumber();
				} catch (SDNReferenceEmptyUriException e) {
					logger.debug("SDN Reference has no URI. It will be ignored - line " + (sh.getAbsoluteStationLine()-1));
					sh.incrementRelativeNumber();
				} catch (SDNXLinkBODCException e) {
					bodcTermError = true;
					logger.error("invalid SDN Reference line " + sh.getAbsoluteStationLine());
					sh.incrementRelativeNumber();
				} 
       	} else {
       			break;
       	}
	   }
        if(someHrefsUpdated) {
        	logger.warn("Some SDN references use deprecated URLs. They will be updated during conversion.");
        }
        return sh;
	}


	/**
     * parse comments keyword
     *
     * @param sh
     * @param sStation
     * @param realNbParam
     * @param validator
     * @return
     * @throws MedatlasReaderException
     * @throws VocabularyException 
     * @throws SismerToolsException 
     */
    private StationHandler parseComment(StationHandler sh, List<String> sStation, int realNbParam, StationMetadataValidator validator)
            throws MedatlasReaderException, VocabularyException, SismerToolsException {

        // Validates the comment keyword line, then handles each following line until one contains
        // SURFACE SAMPLES or the block ends. ADDITIONAL INFORMATION, SDN_parameter_mapping,
        // EDMO_CODE, LOCAL_CDI_ID and SDN reference rows go to their parsers. Any other line is
        // appended to the station comment without its first character. Tests run in that order, so
        // a line with two keywords takes the first branch.
        String line = sStation.get(sh.getStationRelativeLineNb());

        sh = validator.checkCommentFirstLine(line, sh);

        sh.incrementRelativeNumber();

        try {
	        // Keywords are matched without their equals sign: "SURFACE SAMPLES=" is searched as
	        // "SURFACE SAMPLES". Each branch must advance the cursor, since the loop only ends
	        // through it.
	        while ( sh.getStationRelativeLineNb() < sStation.size() && ! sStation.get(sh.getStationRelativeLineNb()).contains("SURFACE SAMPLES=".replace("=",""))) {
	        	line = sStation.get(sh.getStationRelativeLineNb());
	        	if ( line.contains("ADDITIONAL INFORMATION") ) {
	        		// The block is the keyword line plus four content lines. With fewer than five
	        		// lines left, subList throws, and the handler below marks the station in
	        		// error.
	        		sh = parseAdditionalInformations(sh, sStation.subList(sh.getStationRelativeLineNb(), sh.getStationRelativeLineNb()+5));
	        	}	
	        	else if ( line.contains("SDN_parameter_mapping") ) {
	        		// The flag is set only after the mapping parser returns. A mapping that
	        		// throws, for instance on a count mismatch, leaves it false and lands in the
	        		// catch below.
	        		sh = parseSDNMappingParameters(sh, sStation, realNbParam, validator);
	        		hasSDNMappingParameter = true;
	        	}
	            else if (line.contains("EDMO_CODE=".replace("=","")) ) {
	        		sh = validator.checkEdmo(line, sh);
	        		sh.incrementRelativeNumber();
	        	}
	            else if (line.contains("LOCAL_CDI_ID=".replace("=","")) ) {
	        		sh = validator.checkLocalCDI(line,sh);
	        		sh.incrementRelativeNumber();
	        	}
	            else if(SDNReferenceParser.isSdnReferencesRow(line.substring(1))){
	            	sh = parseSdnReferences(sh, sStation, validator);
	            }
	        	else {
	        		sh.incrementRelativeNumber();
	        		sh.getStation().setComment(sh.getStation().getComment() + line.substring(1) + System.getProperty("line.separator"));
		    	}
	        }
        } catch (Exception e){
        	// A failure here ends comment parsing and is not rethrown, but the station is flagged as
        	// in error. If SURFACE SAMPLES was never reached, the surface sample check in
        	// parseStation reports it.
        	logger.error("Station header error line " + sh.getAbsoluteStationLine() + ": " + e.getMessage());
        	sh.setHasError(true);
        	if(!surfaceSamplesFound){
        		logger.error("Station header is invalid : keyword "+  "SURFACE SAMPLES=".replace("=","") 
        				+ " has not been found in station starting line "+ (sh.getStation().getStartPosition()+1));
        	}
        }
        
        // Once a station has a LOCAL_CDI_ID or a mapping block, the file counts as SDN MedATLAS,
        // and later stations missing these fields are errors. The flag is set before the EDMO and
        // mapping checks, so a station with a LOCAL_CDI_ID but no EDMO code is already an error
        // here. Stations before the first SDN station only get warnings.
        if(sh.getStation().getLocalcdiId() == null) {
        	logger.warn("LOCAL_CDI_ID not found in station starting line "+(sh.getStation().getStartPosition()+1));
        	if(isSDNMedatlas) {
				logger.error("file seems to be MEDATLAS SDN, but at least one LOCAL_CDI_ID is missing");
				sh.setHasError(true);
        	}
        }
        else{
        	isSDNMedatlas = true;
        }
        
        if(sh.getStation().getEdmoCode() == null) {
        	logger.warn("EDMO CODE not found in station starting line "+(sh.getStation().getStartPosition()+1));
        	if(isSDNMedatlas) {
				logger.error("file seems to be MEDATLAS SDN, but at least one EDMO_CODE is missing");
				sh.setHasError(true);
        	}
        }
        
        if(!hasSDNMappingParameter) {
        	logger.warn("SDN MAPPING not found in station starting line "+(sh.getStation().getStartPosition()+1));
        	if(isSDNMedatlas) {
				logger.error("file seems to be MEDATLAS SDN, but at least one SDN_parameter_mapping is missing");
				sh.setHasError(true);
        	}
        	else{
            	// Without a mapping, each parameter's P01 code and P06 unit are the best
            	// vocabulary matches for its P09 code, labels included. A lookup error is logged,
            	// and that parameter keeps whatever was set before the failing call.
            	for (MedatlasParameter medParam: sh.getStation().getParametersMap().values()) {
            		try { 
            			String p01 = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getBestVocabMatchCode("P01", "P09", medParam.getCode());
            			medParam.setCodeP01(p01);
            			medParam.setNameP01(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP01Label(p01));
    					
            			String unit = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getBestVocabMatchCode("P06", "P09", medParam.getCode());
            			medParam.setUnitCode(unit);
    					medParam.setUnit(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP06UnitLabel(unit));
    				} catch (VocabularyException e) {
    					logger.error(e.getMessage());
    				} catch (SismerToolsException e) {
                        logger.error(e.getMessage());
                    }
            	}
        	}
        }
        else{
        	isSDNMedatlas = true;
        }
        
        return sh;
    }

    /**
     * parse additional information comment line
     *
     * @param sh
     * @param commentList
     * @return
     */
    private StationHandler parseAdditionalInformations(StationHandler sh, List<String> commentList) {
    	// commentList holds the keyword line at index 0, then four content lines. The cursor
    	// advances before each content line, so messages show that line's position, and once more
    	// at the end to leave it past the block. Each line is parsed in its own try block, so one
    	// bad line does not stop the others. Errors that manageError throws in strict mode are
    	// caught here and only logged.
    	Properties prop = Properties.getInstance();
        String line = "";
        
    	// date/time UTC/nav - lat, long, depth + QC
        sh.incrementRelativeNumber();
        line = commentList.get(1);
        try{
	    	sh = readStationAdditionalDateTime(sh, line, true);
	    	sh = readStationAdditionalLatLonDepth(sh, line, true);
	    	sh = readStationAdditionalQC(sh, line, true);
        }catch(Exception e1){
			logger.error("Station header: Line " + sh.getAbsoluteStationLine() + " is invalid  :" + line);
			logger.error(e1.getLocalizedMessage());
        }
    	
    	// Depth sensor, distance to Bottom
        sh.incrementRelativeNumber();
        try {
            line = commentList.get(2);
            // Reads sensor depth and its QC flag, then distance to bottom and its flag; an empty
            // distance is stored as NaN. An empty flag field makes the first-character access
            // throw, which skips the rest of this line.
            String sensorDepth = prop.getParseElement(Intern.parseElt_station_sensordepth).readValue(line);	
            String flagQC = prop.getParseElement(Intern.parseElt_station_sensordepth_qc).readValue(line);
            sh.getStation().setSensorDepth(new Value(sensorDepth,flagQC.toCharArray()[0]));
            String distanceToBottomString = prop.getParseElement(Intern.parseElt_station_distanceToBottom).readValue(line);
            Double distanceToBottom;
            if(distanceToBottomString.isEmpty()){
            	distanceToBottom = Double.NaN;
            }
            else{
            	distanceToBottom = Double.valueOf(distanceToBottomString);
            }
            flagQC = prop.getParseElement(Intern.parseElt_station_distanceToBottom_qc).readValue(line);
            sh.getStation().setDistanceToBottom(new Value(distanceToBottom,flagQC.toCharArray()[0]));
    	} catch (Exception e) {
			logger.error("Station header: Line " + sh.getAbsoluteStationLine() + " is invalid  :" + line);
			logger.error(e.getMessage());
    	}

    	// Duration
        sh.incrementRelativeNumber();
        line = commentList.get(3);
        try {
        	sh = readStationDuration(sh, line);
			sh = readStationDurationQC(sh, line);
		} catch (Exception e1) {
			logger.error("Station header: Line " + sh.getAbsoluteStationLine() + " is invalid  :" + line);
			logger.error(e1.getMessage());
		}
        
        
        // Sampling Rate, Magnetic Declination
        sh.incrementRelativeNumber();
        line = commentList.get(4);
        try {
        	sh = readStationSamplingRate(sh, line);
        } catch (Exception e) {
			logger.error("Station header: Line " + sh.getAbsoluteStationLine() + " is invalid  :" + line);
			logger.error(e.getMessage());
        }
        
        sh.incrementRelativeNumber();
        return sh;
    }

    /**
     * Reads the end date (ddMMyyyy) and time (HHmm) and stores them as one UTC value through
     * DateTools. A time of 9999 marks the time unknown and becomes 0000 so the text still parses:
     * date 15031999 with time 9999 gives "15031999 0000". A date of 99999999 only sets the unknown
     * flag and is passed on as it is. parseAdditionalInformations always passes start as true.
     */
    private StationHandler readStationAdditionalDateTime(StationHandler sh, String line, boolean start) throws Exception {
    	Properties prop = Properties.getInstance();
    	
    	String date = Intern.parseElt_station_edate;
    	String time = Intern.parseElt_station_etime;
    	if(!start) { 
    		date = "";
    		time = "";
    	}
    	
    	String elementDate = prop.getParseElement(date).readValue(line);
    	String elementTime = prop.getParseElement(time).readValue(line);
    	if(elementDate.equals("99999999")) {
    		sh.getStation().seteDateUnknown(true);
    	}
    	if(elementTime .equals("9999")) {
    		sh.getStation().seteTimeUnknown(true);
    		elementTime = "0000";
    	}
    	
    	try{
	    	String dateTimeString = elementDate+" "+elementTime;
	    	String dateTimeFormat = "ddMMyyyy HHmm";
    		sh.getStation().setEDateTime(DateTools.getUTCDateStringAsLong(dateTimeString, dateTimeFormat));
    	}catch(Exception e){
    		throw e;
    	}
    	
    	return sh;
    }
    
    /**
     * Switches on strictness: a strict reader throws with the message, any other reader logs it
     * and continues. Callers that catch Exception around it, such as parseAdditionalInformations,
     * stop a strict error from going further.
     */
    protected void manageError(String msg) throws MedatlasReaderException{
    	if (strict) {
    		throw new MedatlasReaderException(msg);
    	} else {
    		logger.error(msg);
    	}
    }
    
    /**
     * Latitude and longitude are converted from degrees and decimal minutes to decimal degrees.
     * Each field is parsed and reported on its own, so one bad field does not block the others. An
     * empty depth is left unset, and a non-integer depth goes to manageError.
     */
    private StationHandler readStationAdditionalLatLonDepth(StationHandler sh, String line, boolean start) throws Exception {
    	Properties prop = Properties.getInstance();
    	
    	String slat = Intern.parseElt_station_elatitude;
    	String slon = Intern.parseElt_station_elongitude;
    	String sdepth = Intern.parseElt_station_edepth;
    	if(!start) { 
    		slat = "";
    		slon = "";
    		sdepth = "";
    	}
    	
    	String elementLat = prop.getParseElement(slat).readValue(line);
    	String elementLon = prop.getParseElement(slon).readValue(line);
    	String elementDepth = prop.getParseElement(sdepth).readValue(line);
    	try{
    		Double lat = CoordinateTools.degMinDecToDegDec(elementLat);
    		sh.getStation().setELatitude(lat);
    	}catch(Exception e){
			manageError(e.getMessage());
    	}
    	try{
    		Double lon = CoordinateTools.degMinDecToDegDec(elementLon);
    		sh.getStation().setELongitude(lon);
    	}catch(Exception e){
			manageError(e.getMessage());
    	}
    	try{
    		if(!elementDepth.isEmpty()){
    			sh.getStation().setEDepth(Integer.valueOf(elementDepth));
    		}
    	}catch(Exception e){
			manageError(e.getMessage());
    	}
    
    	return sh;
    }
    
    /**
     * The QC element holds four flag characters in order: date/time, latitude, longitude, depth. A
     * shorter string raises an index error after the earlier flags are set, and that error goes to
     * manageError.
     */
    private StationHandler readStationAdditionalQC(StationHandler sh, String line, boolean start) throws Exception {
    	Properties prop = Properties.getInstance();
    	
    	String sqc = Intern.parseElt_station_additional_qc;
    	if(!start) { 
    		sqc = "";
    	}
    	
    	try{
    		String QC = prop.getParseElement(sqc).readValue(line);
    		sh.getStation().setEDateTimeQC(QC.toCharArray()[0]);
    		sh.getStation().setELatitudeQC(QC.toCharArray()[1]);
    		sh.getStation().setELongitudeQC(QC.toCharArray()[2]);
    		sh.getStation().setEDepthQC(QC.toCharArray()[3]);
    	}catch(Exception e){
			manageError(e.getMessage());
    	}
    
    	return sh;
    }


	/**
     * parse SDN mapping parameters
     *
     * @param stationHandler
     * @param sStation
     * @param realNbParam
     * @param validator
     * @return
     * @throws MedatlasReaderException
     * @throws SismerToolsException 
     * @throws VocabularyException 
     */
    private StationHandler parseSDNMappingParameters(StationHandler stationHandler, List<String> sStation, int realNbParam, StationMetadataValidator validator) throws MedatlasReaderException, SismerToolsException, VocabularyException {
        // Starts on the SDN_parameter_mapping keyword line, skips it, then reads up to realNbParam
        // mapping lines, one per parameter read from the header. Each line is matched to a header
        // parameter by its P09 subject, falling back to p09ReplacementMap for replaced codes. Its
        // P01, P06, L22 and L33 codes are then checked and applied. A final count of zero, or any
        // count other than realNbParam, throws.
        List<String> sdnParamsList = new ArrayList<>();
        String line;
        MedatlasParameter param = null;
        SDNMappingParameter readParam;
        int nbSdnParam = 0;
        stationHandler.incrementRelativeNumber();
        while( nbSdnParam < realNbParam) {
        		try{
		        	line = sStation.get(stationHandler.getStationRelativeLineNb()).substring(1);
		        	readParam = validator.checkLineSDNParameter(line, stationHandler.getAbsoluteStationLine());
        		} catch (Exception e){
        			// PARAM present found before number of parameters ended
        			// e.g : missing id for the first parameter => PARAM is the first field of the second parameter
        			break;
        		}
	        	// A line that validates to null ends the mapping with an exception.
	        	if (readParam == null) {
					logger.error("expected SDN parameter line, found " + line);
	                throw new MedatlasReaderException("line " + stationHandler.getAbsoluteStationLine() + " : expected SDN parameter line, found " + line);
	            }
	        	
	        	if(sdnParamsList.contains(readParam.getSubject())) {
	            	logger.warn("Parameter "+readParam.getSubject() + " is duplicate in SDN Mapping");
	            }
	            sdnParamsList.add(readParam.getSubject());
	            try {
		            // A NullPointerException here is taken to mean the subject is not found under
		            // that code. The lookup is then retried with the code it was replaced by, if
		            // one exists. A parameter found with a different code throws instead.
		            param = stationHandler.getStation().getParamFromP09(readParam.getSubject());
		            if (!param.getCode().equals(readParam.getSubject())) {
						logger.error("inconsistency detected: parameters in MedATLAS station header does not match with parameters in SDN mapping");
		                throw new MedatlasReaderException("line " + stationHandler.getAbsoluteStationLine() + "parameter " + readParam.getSubject() + "not found in MedATLAS header");
		            }
	            } catch(NullPointerException e) {
	            	String newCode = p09ReplacementMap.get(readParam.getSubject());
	            	if (newCode != null) {
	            		param = stationHandler.getStation().getParamFromP09(newCode);
	            	} else {
	            		param = null;
	            	}
	            }
	            // A parameter still not found is logged and sets bodcTermError. The term checks
	            // below then fail on it inside their own try blocks, which set the same flag.
	            if (param == null) {
	            	logger.error("parameter " + readParam.getSubject() + " in SDN mapping not found in Medatlas header - check medatlas parameters and NB PARAMETERS= value");
	            	bodcTermError = true;
	            }
	            
            
	            // check P01
	            
	            int lineNb = stationHandler.getStation().getStartPosition() + stationHandler.getStationRelativeLineNb() + 1;
	            
	            // lineNb is the one-based file line of this mapping line. For P01 and P06, the
	            // replacement code wins when there is one; otherwise the code as read is stored.
	            // The label is looked up for whichever code is kept.
	            String p01Code = readParam.getObject();
	            String replacementP01 = null;
	            try {
					replacementP01 = checkBODCTerm(p01Code, "P01", readParam.getSubject(), lineNb);
					if(replacementP01 != null) {
						param.setCodeP01(replacementP01);
						param.setNameP01(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP01Label(replacementP01));
					} else{
						param.setCodeP01(p01Code);
						param.setNameP01(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP01Label(p01Code));
					}
				} catch (Exception e) {
					bodcTermError = true;
				}
	            
	            // check P06
	            String p06Code = readParam.getUnit();
	            String replacementP06 = null;
	            try {
					replacementP06 = checkBODCTerm(p06Code, "P06", readParam.getSubject(), lineNb);
					if(replacementP06 != null) {
						param.setUnitCode(replacementP06);
						param.setUnit(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP06UnitLabel(replacementP06));
					} else {
						param.setUnit(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP06UnitLabel(p06Code));
						param.setUnitCode(p06Code);			
					}
				} catch (Exception e) {
					bodcTermError = true;
				}
	            
	            //check L22
	            String l22Code = readParam.getInstrument();
	            String replacementL22 = null;
	            try {
					replacementL22 = checkBODCTerm(l22Code, "L22", readParam.getSubject(), lineNb);
					if(replacementL22 != null) {
						param.setInstrument_L22_code(replacementL22);
					} else {
						param.setInstrument_L22_code(l22Code);		
					}
					// An instrument is registered in sdnOptions only when the mapping line has a
					// non-empty L22 code; the registered value is the replacement when one exists.
					if(!l22Code.isEmpty()) {
						sdnOptions.addInstrument(readParam.getSubject(), param.getInstrument_L22_code());
					}
				} catch (Exception e) {
					bodcTermError = true;
				}
	            
	            
	            //check L33
	            String l33Code = readParam.getFall_rate();
	            String replacementL33 = null;
	            try {
					replacementL33 = checkBODCTerm(l33Code, "L33", readParam.getSubject(), lineNb);
					if(replacementL33 != null) {
						param.setFall_rate_L33_code(replacementL33);
					} else {
						param.setFall_rate_L33_code(l33Code);		
					}

					// Fall rates follow the same rule as instruments: registered only for a
					// non-empty L33 code, with the replacement when one exists.
					if(!l33Code.isEmpty()) {
						sdnOptions.addFallrate(readParam.getSubject(), param.getFall_rate_L33_code());
					}

				} catch (Exception e) {
					bodcTermError = true;
				}

	            // One V1 mapping line anywhere in the file is enough for the constructor to log
	            // the V1 warning.
	            if(readParam.isVocabV1()) {
	            	setVocabV1(readParam.isVocabV1());
	            }
	            
	            nbSdnParam++;
                stationHandler.incrementRelativeNumber();
        }
        // These exceptions are caught by parseComment, which marks the station in error and stops
        // reading its comment section.
        if(nbSdnParam == 0){
        	throw new MedatlasReaderException("No parameters found in SDN MAPPING");
        }
        if (nbSdnParam != realNbParam) {
            throw new MedatlasReaderException("SDN MAPPING : expected  " + realNbParam + " parameters, found " + nbSdnParam);
        }

        return stationHandler;
    }

    
    /**
     * Asks the SDN vocabulary manager whether code in the given list has been replaced, and
     * returns the new code or null. A null or empty code returns null without a lookup. A failed
     * lookup is logged with the variable name and line, then rethrown as MedatlasReaderException.
     * A replacement is logged as a warning.
     */
    private String checkBODCTerm(String code, String list, String varName, int lineNb) throws MedatlasReaderException {
		String replacement = null;

		// checking BODC list field
 		if (code != null && !code.isEmpty()) {
 			logger.debug(varName + " / " + code);
        	try {
        		replacement = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getReplacedByCode(code, list);
        	} catch (Exception e) {
        		logger.error(e.getMessage());
        		logger.error("error on parameter " + varName + " line " + lineNb);
        		throw new MedatlasReaderException(e.getMessage());
        	}
        	if (replacement != null) {
            	logger.warn(MessageFormat.format(MessagesMedatlas.bodcReplacement, list, code, replacement, varName, lineNb));
        	}
        }
		return replacement;
	}


	public boolean isVocabV1() {
		return vocabV1;
	}

	private void setVocabV1(boolean vocabV1) {
		this.vocabV1 = vocabV1;
	}

    
    /**
     * parse sampling rate and magnetic declination
     * @param sh
     * @param line
     * @return
     * @throws Exception 
     */
    private StationHandler readStationSamplingRate(StationHandler sh, String line) throws Exception {
    	// Empty fields are left unset. Sampling rate must be an integer and magnetic declination a
    	// decimal number; otherwise the parse exception goes to the caller.
    	Properties prop = Properties.getInstance();
    	String samplingRate = prop.getParseElement(Intern.parseElt_station_samplingRate).readValue(line);
    	if(!samplingRate.isEmpty()){
    		sh.getStation().setSamplingRate(Integer.valueOf(samplingRate));
    	}
    	String magneticDeclination = prop.getParseElement(Intern.parseElt_station_magneticDeclination).readValue(line);
    	if(!magneticDeclination.isEmpty()){
    		sh.getStation().setMagneticDeclination(Double.valueOf(magneticDeclination));
    	}
        return sh;
    }
    
    /**
     * parse station duration
     * @param sh
     * @param line
     * @return
     * @throws Exception 
     */
    private StationHandler readStationDuration(StationHandler sh, String line) throws Exception {
    	// An empty duration is left unset; any other value must be an integer, or the parse
    	// exception goes to the caller.
    	Properties prop = Properties.getInstance();
    	String duration = prop.getParseElement(Intern.parseElt_station_duration).readValue(line);
    	if(!duration.isEmpty()){
    		sh.getStation().setDuration(Integer.valueOf(duration));
    	}
        return sh;
    }
    
    /**
     * Only the first character of the QC field is kept. An empty field raises an index error,
     * which goes to manageError.
     */
    private StationHandler readStationDurationQC(StationHandler sh, String line) throws Exception {
    	Properties prop = Properties.getInstance();
    	
    	String sqc = Intern.parseElt_station_duration_qc;
    	
    	try{
    		String QC = prop.getParseElement(sqc).readValue(line);
    		sh.getStation().setDurationQC(QC.toCharArray()[0]);
    	}catch(Exception e){
			manageError(e.getMessage());
    	}
    
    	return sh;
    }

    public String getFilePath() {
        return filePath;
    }

    public Cruise getCruise() {
        return cruise;
    }

    /**
     * Classifies a station by the parameter codes at fixed positions in its parameter map. PRES,
     * DEPH or DPSF at the profile Z index gives PROFILE. Otherwise YEAR, MNTH, DAYX and TIME at
     * their positions give TIMESERIES, or TRAJECTORY when LATX and LONX are also in place. Any
     * other layout throws, with an extra log first when DATE sits where DAYX is expected.
     */
    private MedatlasValidator.InputType getInputType(Station aStation) throws MedatlasReaderException {
        boolean foundYEAR = false;
        boolean foundMNTH = false;
        boolean foundDAYX = false;
        boolean foundTIME = false;
        boolean foundLatitude = false;
        boolean foundLongitude = false;
        
        boolean foundPres;
        boolean foundDepth;
        boolean foundDepthBelowSeaBed;
        
        foundPres = testPositionParam("PRES",ProfileDataReader.PROFILE_PARAM_Z_INDEX, aStation);
        foundDepth = testPositionParam("DEPH",ProfileDataReader.PROFILE_PARAM_Z_INDEX, aStation);
        foundDepthBelowSeaBed = testPositionParam("DPSF",ProfileDataReader.PROFILE_PARAM_Z_INDEX, aStation);

        if (foundPres == false && foundDepth == false && foundDepthBelowSeaBed == false) {
            try {
                // Each time-series position test swallows its own exception, so a station with too
                // few parameters just counts as not having that code.
                foundYEAR = testPositionParam("YEAR", TimeRefDataReader.TS_OR_TRAJ_TYPEA_PARAM_YEAR_INDEX, aStation);
            }catch(Exception e){}
            try {
                foundMNTH = testPositionParam("MNTH", TimeRefDataReader.TS_OR_TRAJ_TYPEA_PARAM_MONTH_INDEX, aStation);
            }catch(Exception e){}
            try {
                foundDAYX = testPositionParam("DAYX", TimeRefDataReader.TS_OR_TRAJ_TYPEA_PARAM_DAY_INDEX, aStation);
            }catch(Exception e){}
            try {
                foundTIME = testPositionParam("TIME", TimeRefDataReader.TS_OR_TRAJ_TYPEA_PARAM_TIME_INDEX, aStation);
            }catch(Exception e){}
            try{
            foundLatitude = testPositionParam("LATX", TrajectoryDataReader.TRAJ_PARAM_LATITUDE_INDEX, aStation);
            }catch(Exception e){}
            try{
            foundLongitude = testPositionParam("LONX", TrajectoryDataReader.TRAJ_PARAM_LONGITUDE_INDEX, aStation);
            }catch(Exception e){}
            if (foundYEAR && foundMNTH && foundDAYX && foundTIME) {
                if (foundLatitude && foundLongitude){
                    return MedatlasValidator.InputType.TRAJECTORY;
                }else {
                    return MedatlasValidator.InputType.TIMESERIES;
                }
            }else if(testPositionParam("DATE", TimeRefDataReader.TS_OR_TRAJ_TYPEA_PARAM_DAY_INDEX, aStation)){
        		logger.error("not supported obsolete Date Time format: use YEAR-MNTH-DAYX-TIME instead of YEAR-MNTH-DATE");
        	}
        	throw new MedatlasReaderException("input type not found");
        }

        MedatlasParameter zRef = null;

        // The Z reference follows the priority PRES, DEPH, DPSF. It is found by code in the P09
        // index map rather than by the fixed index, and is stored on the station as a side effect.
        if (foundPres) {
        	int index = aStation.getParametersIndexesByP09().get("PRES");
            zRef = aStation.getParametersMap().get(index);
        } else if (foundDepth) {
        	int index = aStation.getParametersIndexesByP09().get("DEPH");
            zRef = aStation.getParametersMap().get(index);
        } else if (foundDepthBelowSeaBed) {
        	int index = aStation.getParametersIndexesByP09().get("DPSF");
            zRef = aStation.getParametersMap().get(index);
        }

    	// Setting Z reference
    	aStation.setZReference(zRef);

        return MedatlasValidator.InputType.PROFILE;
    }
    
    /**
     * Compares, case-sensitively, the code of the parameter at that map key with param. The map
     * must hold a parameter at that key; otherwise getCode throws a NullPointerException.
     */
    private boolean testPositionParam(String param, int position, Station aStation) {
    	MedatlasParameter p = aStation.getParametersMap().get(position);
    	return p.getCode().equals(param);
    }
    


    public MedatlasValidator.InputType getInputType() {
        return inputType;
    }

    /**
     * Closes both readers and ignores close errors. The BufferedReader wraps the
     * InputStreamReader, so closing either one releases the file.
     */
    public void closeBuffer() throws MedatlasReaderException {

            try {
                inputStreamReader.close();
            } catch (IOException e) {
            }
            try {
                br.close();
            } catch (IOException e) {
            }
    }

    /**
     * Returns the live field, with parameters in the order first met across stations.
     */
    public Map<String,MedatlasParameter> getParameterList() {
        return parameterList;
    }

    public boolean isSdnRefExist() {
        return sdnRefExist;
    }
    
    /**
     * One entry per station in file order, null where a station has no local CDI id.
     */
    public List<String> getCDIsList() {
    	List<String> list = new ArrayList<>();
    	for(Station st:getCruise().getStationList()) {
    		list.add(st.getLocalcdiId());
    	}
    	return list;
    }
	/**
	 * Logs every station whose declared RECORD LINES differs from its counted data lines, e.g. 10
	 * declared against 9 found. It throws only once, after the loop, so every mismatch reaches the
	 * log.
	 */
	public void checkStationsRecordsNumber() throws MedatlasReaderException {
		boolean error = false;
		for(Station st : this.getCruise().getStationList()) {
			if(st.getNbRecords() != st.getNbRecordsReal()) {
				logger.error("Station "+st.getLocalcdiId() + ", line "+(st.getStartPosition()+1) + 
						": RECORD LINES value (" + st.getNbRecords() + ") does not correspond to the number of data lines found (" + st.getNbRecordsReal() + ")");
				error = true;
			}
		}
		if(error) {
			this.closeBuffer();
			throw new MedatlasReaderException("At least one station does not have the number of data lines defined in the RECORD LINES metadata value");
		}
	}

	/**
	 * A list built at the end of readMetadata; later changes to station ids do not show in it.
	 */
	public List<String> getInputFileCdiIdList() {
		return inputFileCdiIdList;
	}


	public SDNOptions getSdnOptions() {
		return sdnOptions;
	}

	public boolean isSDNMedatlas() {
		return isSDNMedatlas;
	}


	/**
	 * Overrides the flag that parseComment uses to decide whether missing SDN fields in later
	 * stations are errors.
	 */
	public void setSDNMedatlas(boolean isSDNMedatlas) {
		this.isSDNMedatlas = isSDNMedatlas;
	}


	public boolean isBodcTermError() {
		return bodcTermError;
	}
	
	public boolean hasError(){
		return hasError;
	}
}
