package fr.lorlerex.seadatanet.odv.output.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.odv.input.OdvReader;
import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.seadatanet.odv.input.validator.OdvSpecificValidator;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.output.Writer;
import fr.lorlerex.seadatanet.odv.utils.InputType;
import fr.lorlerex.seadatanet.odv.utils.Utils;
import fr.lorlerex.seadatanet.odvsdn2cfpoint.exceptions.ConverterException;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ODV writer for CF_Point
 *
 */
public class CFPointWriter extends Writer
{
	/**
	 * Logger.
	 */
	private final static Logger logger = LogManager.getLogger(CFPointWriter.class);

	/**
	 * Set only by the constructor and read by write(), which builds a fresh CFPointMgr for it on
	 * every call.
	 */
	private String outputFileAbsolutePath;
	private CFPointMgr cfPointMgr;
	private String originatorSoftwareName;
	private String originatorSoftwareVersion;
	private String unitsTranslationFileName;
	/**
	 * Longest LOCAL_CDI_ID, Cruise or Station string seen so far; it only grows, and writeStations
	 * passes it to updateDimensions.
	 */
	private int stringMetadataDimensionLength = 0;
	private OdvSpecificValidator specifValidator = null;

	public CFPointWriter(OdvReader odvReader, String outputFileAbsolutePath, String originatorSoftwareName, String originatorSoftwareVersion, String unitsTranslationFileName)
	{
		this.input = odvReader;
		this.outputFileAbsolutePath = outputFileAbsolutePath;
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
		this.unitsTranslationFileName = unitsTranslationFileName;
		try
		{
			// Any specific ODV validator is taken; if it cannot be had, the error is logged and
			// specifValidator stays null, so the parseValues calls in this class will fail.
			this.specifValidator = this.input.getValidator().getSpecifValidator();
		}
		catch (Exception e)
		{
			logger.error("pas supporte");
		}
	}

	/**
	 * Write OdvModel values to the output file
	 * @param stationsToWrite 
	 */
	@Override
	public void write(List<Station> stationsToWrite) throws OdvException 
	{
		// Any failure here wraps the original exception, and finish() is then never reached.
		try 
		{
			this.cfPointMgr = new CFPointMgr(this.input, this.outputFileAbsolutePath, this.unitsTranslationFileName, stationsToWrite);
			this.writeStations(stationsToWrite);
		} 
		catch (Exception e1) 
		{
			throw new OdvException(e1);
		}

		try 
		{
			this.cfPointMgr.finish();
		} 
		catch (Exception e)
		{
			// Only the message is kept here, not the cause.
			throw new OdvException(e.getMessage());
		}
	}

	/**
	 * Called once before the stations, so the text lengths tracked are the longest of all the
	 * stations written.
	 */
	private void reinitTextDimensionsMaxLength(List<Parameter> textVars)
	{
		for (Parameter param : textVars)
		{
			if (param.getParameterType() == Parameter.ParameterType.TEXT)
			{
				param.reinitMaxString40Length();
			}
		}
		
	}

	/**
	 * Side effect: every parameter with no type yet is set to NUMERIC, so later code can rely on
	 * each parameter having a type.
	 */
	private List<Parameter> identifyTextVars() 
	{
		List<Parameter> textVars = new ArrayList<Parameter>();
		for (Parameter param : this.input.getModel().getParameters().values())
		{
			if (param.getParameterType() == Parameter.ParameterType.TEXT)
			{
				textVars.add(param);
			}
			else
			{
				if (param.getParameterType() == null)
				{
					param.setParameterType(Parameter.ParameterType.NUMERIC);
				}
			}
		}
		return textVars;
	}
	
	private void writeStations(List<Station> stationsToWrite) throws OdvException
	{
		List<Parameter> textVars = this.identifyTextVars();

		try 
		{
			// This first count is made before any station is loaded and only sizes the metadata.
			// It does not include the CDI references that setXLinkValue may add automatically.
			int[] maxs = this.getXLinksMaxNbCharsAndMAxNumber(stationsToWrite);
			int maxNbRefs = maxs[1];

			this.cfPointMgr.loadCFPointMetadata(stationsToWrite, maxNbRefs, originatorSoftwareName, originatorSoftwareVersion);
		}
		catch (Exception e1) 
		{
			logger.error(e1.getMessage());
			throw new OdvException(e1.getMessage());
		}

		// Parcours des stations du fichier ODV
		int index = 0;
		this.reinitTextDimensionsMaxLength(textVars);
		// A failing station is logged and skipped rather than aborting the export. index still
		// advances, so station positions always match the list order.
		for (Station st : stationsToWrite)
		{
			try
			{
				this.loadStation(st, index, textVars);
			}
			catch (Exception e)
			{
				logger.error("error writing station");
				logger.error(e.getMessage());
			}


			index++;
		}

		// Counted again because setXLinkValue appends automatic CDI references to the model's
		// list. These final figures size the XLink dimensions.
		int[] maxs = this.getXLinksMaxNbCharsAndMAxNumber(stationsToWrite);
		int maxXLinkLenght = maxs[0];
		int maxNbRefs = maxs[1];

		try 
		{
			this.cfPointMgr.updateDimensions(textVars, this.stringMetadataDimensionLength, maxXLinkLenght, maxNbRefs);
			// Empty variables are removed before the header is written, so they never appear in
			// the output.
			this.cfPointMgr.removeEmptyVars();
			this.cfPointMgr.writeHeader();
			this.cfPointMgr.writeData();
		} 
		catch (Exception e1) 
		{
			logger.error(e1.getMessage());
			throw new OdvException(e1);
		}
	}

	/**
	 * Returns {longest reference string, maximum number of references any one station can carry}.
	 * The second value is the number of global references plus the largest per-scope count.
	 * Example: 2 global refs, scope A with 3 and scope B with 1 gives 2 + 3 = 5.
	 */
	private int[] getXLinksMaxNbCharsAndMAxNumber(List<Station> stationsToWrite) 
	{
		int maxCharNb = 0;
		int globalRefsNb = 0;
		HashMap<String, Integer> map = new HashMap<String, Integer>();

		for (SdnXLinkReference ref : this.input.getModel().getSdnXLinkList())
		{
			int length = ref.toString().length();
			// With an empty station list every reference counts toward the length. Otherwise only
			// global references and references whose CDI id is among the requested stations count.
			if ( (length > maxCharNb) && ( 
					(stationsToWrite.isEmpty()) || 
					(!stationsToWrite.isEmpty() && ref.getScope() != null && this.isReferenceBelongToRequestedCdi(ref, stationsToWrite) ) || 
					(!stationsToWrite.isEmpty() && ref.getScope() == null) )
			)
			{
				maxCharNb = length;
			}

			if (ref.getScope() == null)
			{
				// reference globale
				globalRefsNb++;
			}
			else
			{
				// reference attachée à un scope
				// ou bien on exporte tout le CDI et il faut alors identifier la bonne station du cdi
				// ou bien on exporte  une station particulière et il faut alors s'assurer que le scope correspond
				// à celle ci (éventuellement en batchXLinks)
				if (this.isReferenceBelongToRequestedCdi(ref, stationsToWrite) ||
					// il se peut que la référence ne soit associée à rien dans le fichier 
					// ODV mais le fichier CF_Point attaché à la référence contient des valeurs par défaut 
					// dont l'une concerne la station considérée (lcdi et edmo code)
					(stationsToWrite.isEmpty() && this.scopeFits(ref) ) 
				)
				{
					if (map.containsKey(ref.getScope()))
					{
						map.put(ref.getScope(), map.get(ref.getScope()) + 1);
					}
					else
					{
						map.put(ref.getScope(), 1);
					}
				}
			}
		}

		// If no scoped reference matched, the count is global references only.
		int maxInMap = 0;
		if (!map.values().isEmpty())
		{
			maxInMap = Collections.max(map.values());
		}

		int nbMaxXlinkReferences = globalRefsNb + maxInMap;
		return new int[]{maxCharNb, nbMaxXlinkReferences};
	}

	/**
	 * Only the part after the first scope separator (the local CDI id) is compared; the EDMO code
	 * is ignored. split treats scopeSeparator as a regular expression, and a scope without a
	 * separator throws here.
	 */
	private boolean isReferenceBelongToRequestedCdi(SdnXLinkReference ref, List<Station> stationsToWrite) 
	{
		String refCdi = ref.getScope().split(SdnXLinkReference.scopeSeparator)[1];
		for (Station st : stationsToWrite)
		{
			if (st.getLocalCDIId().equals(refCdi))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires the full scope "edmo + separator + localCdiId" to match a station of any cruise in
	 * the model.
	 */
	private boolean scopeFits(SdnXLinkReference ref) 
	{
		for (Cruise cr : this.input.getModel().getCruises().values())
		{
			for (Station st : cr.getStations())
			{
				if (ref.getScope().equals(st.getEdmoCode() + SdnXLinkReference.scopeSeparator + st.getLocalCDIId()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Record 0 is written by setUniqueStationData. The loop then writes records 1 to
	 * getNbRecord()-1. Example: with 3 records it writes 0, then 1 and 2; with 1 record the loop
	 * body never runs.
	 */
	private void loadStation(Station currentStation, int positionStation, List<Parameter> textVars) throws OdvException, CFPointException, ConverterException 
	{
		boolean allRecordsOfStationReaded = false;

		// recuperation des metadonnees et du 1er enregistrement de donnees
		Map<String, Value> mapValues;
		this.setUniqueStationData(currentStation, positionStation);
		mapValues = this.specifValidator.parseValues(this.input.getModel().getParameters(), this.input.getModel().getInputType(), false);
		this.updateTextVarsMaxLength(mapValues, textVars);
		int nbRecordReaded = 1;
		Double firstZValue = ((Double) mapValues.get(this.input.getModel().getzParameter().getUniqueName()).getValue()); // 1ere valeur du parametre vertical pour verifier s'il est stable

		// Verifie si c'est le seul enregistrement de la station
		if (nbRecordReaded >= currentStation.getNbRecord()) 
		{
			allRecordsOfStationReaded = true;
		}

		// The check runs only until the first difference, so the warning is logged at most once
		// per station.
		boolean zConstant = true;
		// lecture des enregistrements de donnees (tant que nextLine existe et qu'on est pas a la fin de la station)
		while ((input.getInputFile().getNextLine() != null) && (!allRecordsOfStationReaded)) 
		{
			// !!! DANS LE CAS D'UN PROFILE CONTENANT DES ENREGISTREMENTS SANS VALEURS DONC SANS PARAMETRE POSITION, 
			// LE PROCESS DE L'ODVREADER NE PREND PAS EN COMPTE LES ENREGISTREMENTS CONTENANT NV, 
			// pieger : un enregistrement vaut NV si le parametre position = 1e90
			if (this.input.getInputFile().getIndiceLine() >= currentStation.getStartData()) 
			{
				// parcours d'un enregistrement et ajout de la valeur a chaque parametre
				mapValues = this.specifValidator.parseValues(this.input.getModel().getParameters(), this.input.getModel().getInputType(), false);
				this.updateTextVarsMaxLength(mapValues, textVars);
				
				// TODO gerer pour les timeseries mais il manque encore les infos dans le fichier
				// le samplingDeviceDepth doit être constant mais il semble que ODV remette la valeur de la temperature (!?)
				if (zConstant)
				{
					// Only non-gauge time series are checked, because for them the vertical value
					// is stored once per station.
					if ( (this.input.getModel().getInputType() == InputType.TIMESERIES) && (this.input.getFormat() != Format.ODV_SDN_GAUGE) )
					{
						// tilt deja à null en lecture via l'ODVReader...pas de controle
						Double currentZvalue = ((Double) mapValues.get(this.input.getModel().getzParameter().getUniqueName()).getValue());
						if (!firstZValue.equals(currentZvalue))
						{
							zConstant = false;
							logger.warn("Vertical parameter (" + this.input.getModel().getzParameter().getCodeLocal() + " - " + this.input.getModel().getzParameter().getCodeP01() + ") is not constant, " 
									+ "1st value will be used for netCDF for DEPTH variable");
						}
					}
				}
				this.writeValueLine(mapValues, positionStation, nbRecordReaded);
				// Incremented only after writing, so positionRecord is 1-based within the loop.
				nbRecordReaded++;

				// Verifie si c'est le dernier enregistrement de la station
				if (nbRecordReaded >= currentStation.getNbRecord()) 
				{
					allRecordsOfStationReaded = true;
				}

			}
		} // fin boucle while (lecture des enregistrements de la station)
	}

	private void updateTextVarsMaxLength(Map<String, Value> mapValues, List<Parameter> textVars) 
	{
		for (Parameter param : textVars)
		{
			String val = null;
			if (param.getParameterType() == Parameter.ParameterType.TEXT)
			{
				try
				{
					// A missing value is logged and the loop continues.
					val = (String) mapValues.get(param.getUniqueName()).getValue();
				}
				catch (Exception e)
				{
					logger.error("error on parameter " + param.getCodeLocal());
				}
				if (val != null)
				{
					param.updateMaxString40Length(val.length());
				}
			}
		}
	}

	private void writeValueLine(Map<String, Value> mapValues, int positionStation, int positionRecord) throws ConverterException, CFPointException 
	{
		// Position, date and drill depth are the very first values to set		

		switch (this.input.getModel().getInputType()) 
		{
			case PROFILE :
				// TODO pb possible si c'est une timeserie particulière...vue qu'on a pas la profondeur mais le tilt...
				// cela vaudrait le cout de lire le tilt
				this.cfPointMgr.setDataValue(this.cfPointMgr.getZVarName(this.input.getModel().getzParameter()), mapValues.get(this.input.getModel().getzParameter().getUniqueName()), positionStation, positionRecord);
				break;
			case TIMESERIES:
				// For time series, parameter 0 is the time column.
				this.cfPointMgr.setDataValue(ParameterNames.TIME, Utils.valueLongDateToValueJulianDate(mapValues.get(this.input.getModel().getParameters().get(0).getUniqueName())), positionStation, positionRecord);
				break;
			case TRAJECTORY:
				this.cfPointMgr.setDataValue(ParameterNames.LONGITUDE, mapValues.get("Longitude"), positionStation, positionRecord);
				this.cfPointMgr.setDataValue(ParameterNames.LATITUDE, mapValues.get("Latitude"), positionStation, positionRecord);
				this.cfPointMgr.setDataValue(ParameterNames.TIME, Utils.valueLongDateToValueJulianDate(mapValues.get("YYYY-MM-DDThh:mm:ss.sss")), positionStation, positionRecord);
				this.cfPointMgr.setDataValue(this.cfPointMgr.getZVarName(this.input.getModel().getzParameter()), mapValues.get(this.input.getModel().getzParameter().getUniqueName()), positionStation, positionRecord);
				this.cfPointMgr.setDataValue(ParameterNames.SDN_BOT_DEPTH, mapValues.get("Bot. Depth"), positionStation, positionRecord);
				break;
			default :
				break;
		}

		/* Measurements (geophysical parameters) */
		for (Parameter aParam : this.getGeophysicalParameters().values()) 
		{
			this.cfPointMgr.setDataValue(aParam.getUniqueName(), mapValues.get(aParam.getUniqueName()), positionStation, positionRecord);
		}

	}

	private Map<String, Parameter> getGeophysicalParameters() 
	{
		Map<String, Parameter> mapGeophysical = new LinkedHashMap<String, Parameter>();

		for (Integer indiceParam : this.input.getModel().getParameters().keySet()) // On parcourt les colonnes de parametres du fichier d'entree
		{
			Parameter aParam = this.input.getModel().getParameters().get(indiceParam); // On recupere un des parametres du fichier d'entree
			switch (this.input.getModel().getInputType()) 
			{
				case PROFILE :
				case TRAJECTORY :
					if (indiceParam != 0)
					{
						mapGeophysical.put(aParam.getUniqueName(), aParam);
					}
					break;

				case TIMESERIES :
					if ( (indiceParam != 0) && (this.input.getFormat() == Format.ODV_SDN_GAUGE) )
					{
						mapGeophysical.put(aParam.getUniqueName(), aParam);
					}
					else
					{
						// tilt (avant la vérif sur le format sdngauge)
						if ( (indiceParam != 0) && (!aParam.getCodeP01().equals(this.input.getModel().getzParameter().getCodeP01())) )
						{
							mapGeophysical.put(aParam.getUniqueName(), aParam);
						}
					}
					break;
				default :
					break;
			}
		}
		return mapGeophysical;
	}

	private void setUniqueStationData(Station currentStation, int positionStation) throws OdvException, CFPointException, ConverterException 
	{
		// Repositions the file so the first record is parsed together with the station metadata
		// (the "true" flag below).
		this.input.getInputFile().setFileToPosition(currentStation.getStartData());

		// Recuperation des metadonnees et du 1er enregistrement de donnees (dans un objet Value contenus dans une MAP<String   Value>)
		Map<String, Value> mapValues = this.specifValidator.parseValues(this.input.getModel().getParameters(), this.input.getModel().getInputType(), true);

		try 
		{
			Value local_cdi_id = mapValues.get("LOCAL_CDI_ID");
			this.cfPointMgr.setDataValue(ParameterNames.SDN_LOCAL_CDI_ID, local_cdi_id, positionStation);
			// The cast in updateStringMetadataLength requires a non-null String, so a missing
			// LOCAL_CDI_ID, Cruise or Station fails here.
			this.updateStringMetadataLength(local_cdi_id.getValue());
			Value cruise = mapValues.get("Cruise");
			this.cfPointMgr.setDataValue(ParameterNames.SDN_CRUISE, cruise, positionStation);
			this.updateStringMetadataLength(cruise.getValue());
			Value station = mapValues.get("Station");
			this.cfPointMgr.setDataValue(ParameterNames.SDN_STATION, station, positionStation);
			this.updateStringMetadataLength(station.getValue());
			this.cfPointMgr.setDataValue(ParameterNames.SDN_EDMO_CODE, mapValues.get("EDMO_code"), positionStation);
			// Must run after LOCAL_CDI_ID and EDMO_code are set. It may append an automatic CDI
			// reference to the shared model list.
			this.setXLinkValue(currentStation, positionStation);
			this.cfPointMgr.setDataValue(ParameterNames.LONGITUDE, mapValues.get("Longitude"), positionStation);
			this.cfPointMgr.setDataValue(ParameterNames.LATITUDE, mapValues.get("Latitude"), positionStation);
			this.cfPointMgr.setDataValue(ParameterNames.SDN_BOT_DEPTH, mapValues.get("Bot. Depth"), positionStation);
			this.cfPointMgr.setDataValue(this.cfPointMgr.getZVarName(this.input.getModel().getzParameter()), mapValues.get(this.input.getModel().getzParameter().getUniqueName()), positionStation);
			switch (this.input.getModel().getInputType()) 
			{
				case PROFILE:
					this.cfPointMgr.setDataValue(ParameterNames.TIME, Utils.valueLongDateToValueJulianDate(mapValues.get("YYYY-MM-DDThh:mm:ss.sss")), positionStation);
					break;
				case TIMESERIES:
					this.cfPointMgr.setDataValue(ParameterNames.TIME, Utils.valueLongDateToValueJulianDate(mapValues.get(this.input.getModel().getParameters().get(0).getUniqueName())), positionStation);
					break;
				case TRAJECTORY:
					this.cfPointMgr.setDataValue(ParameterNames.TIME, Utils.valueLongDateToValueJulianDate(mapValues.get("YYYY-MM-DDThh:mm:ss.sss")), positionStation);
					break;
				default:
					break;
			}
		}
		catch (CFPointException e) 
		{
			logger.error(e.getMessage());
			logger.error("error while setting metadata values");
			throw new ConverterException(e.getMessage());
		}

		// ecriture du 1er enregistrement de donnees
		this.writeValueLine(mapValues, positionStation, 0);
	}

	/**
	 * Always ends by writing SDN_XLINK. value is created either for a matching scoped reference or
	 * for the automatic CDI reference, so it is never null at that point.
	 */
	private void setXLinkValue(Station currentStation, int positionStation) throws CFPointException 
	{
		boolean isCdiRefPresent = false;
		List<SdnXLinkReference> refValue = new ArrayList<SdnXLinkReference>();
		Value value = null;
		if (!this.input.getModel().getSdnXLinkList().isEmpty())
		{
			for (SdnXLinkReference ref : this.input.getModel().getSdnXLinkList())
			{
				boolean add = false;
				// Global references are added to every station, whatever their kind.
				if ( (ref == null) || (ref.getScope() == null) ) 
				{
					// référence globale (par exemple une csr), ajout a priori quel que soit le contenu de la référence
					if (value ==null)
					{
						value = new Value();
					}
					if (ref.isCsrReference())
					{
						add = true;
					}
					else
					{
						add = true;
					}
					if (add)
					{
						refValue.add(ref);
					}
					continue;
				}

				if (ref.getScope().equals(currentStation.getEdmoCode() + SdnXLinkReference.scopeSeparator + currentStation.getLocalCDIId())) 
				{
					if (value ==null)
					{
						value = new Value();
					}
					if (ref.isCdiReference(currentStation.getEdmoCode(), currentStation.getLocalCDIId()))
					{
						isCdiRefPresent = true;
						add = true;
					}
					else
					{
						if (ref.isCsrReference())
						{
							try 
							{
								// A CSR reference that is invalid or missing is logged as a
								// warning and left out; the station is still written.
								if (ref.isCsrValidAndExist())
								{
									add = true;
								}
								else
								{
									throw new OdvException("CSR reference does not exist: " + ref.toString());
								}
							} 
							catch (Exception e) 
							{
								logger.warn(e.getMessage());
							}
						}
						else
						{
							add = true;
						}
					}
					if (add)
					{
						refValue.add(ref);
					}
				}
			}
		}

		if (!isCdiRefPresent)
		{
			// ajout de la référence CDI si elle n'est pas présente dans le fichier ODV
			if (value ==null)
			{
				value = new Value();
			}
			SdnXLinkReference cdiRef = new SdnXLinkReference();
			try 
			{
				// If setAsCdi fails, the error is only logged, and the reference is neither added to
				// the list nor written.
				cdiRef.setAsCdi(currentStation.getEdmoCode(), currentStation.getLocalCDIId(), true);
				// The reference is added to the model list, which is why writeStations counts the
				// references again after loading.
				this.input.getModel().getSdnXLinkList().add(cdiRef);
				refValue.add(cdiRef);
			}
			catch (SDNXLinkException e) 
			{
				logger.error("error while setting automatic CDI reference");
			} 
			catch (SDNXLinkBODCException e) 
			{
				logger.error("error while setting automatic CDI reference");
			}

		}

		if (value != null)
		{
			value.setValue(refValue);
			this.cfPointMgr.setDataValue(ParameterNames.SDN_XLINK, value, positionStation);  
		}
	}

	private void updateStringMetadataLength(Object value) 
	{
		if (((String) value).length() > this.stringMetadataDimensionLength)
		{
			this.stringMetadataDimensionLength = ((String) value).length();
		}
	}
}
