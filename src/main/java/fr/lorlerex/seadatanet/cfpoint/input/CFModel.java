/*
 * Holds what has been learned about an input netCDF file: its CF feature type, its format and HF
 * radar variants, and its instance, MAXZ and MAXT dimensions. It also sorts the file's variables
 * into coordinate, SDN, geophysical and geophysical QC groups. Callers fill it through the setters
 * and add methods, then read it back by category with getVariable or through the map getters. A
 * per-list table of deprecated vocabulary terms, filled by addDeprecated, lets getTermToUse
 * rewrite an old term to its replacement.
 */
package fr.lorlerex.seadatanet.cfpoint.input;

import java.util.HashMap;
import java.util.LinkedHashMap;

import ucar.nc2.Dimension;
import ucar.nc2.Variable;

public class CFModel {

    /**
     * Selects which of the four variable maps getVariable reads.
     */
    public enum VAR_CATEGORY{
        COORD,
        SDN,
        GEOPH,
        GEOPH_QC
    }

    /**
     * Constant names are spelled like the CF featureType attribute values, while getLabel gives a
     * spaced readable form, e.g. timeSeriesProfile gives "time series profile".
     */
    public enum FEATURE_TYPE {
        profile("profile"),
        timeSeries("time series"),
        trajectory("trajectory"),
        timeSeriesProfile("time series profile"),
        trajectoryProfile("trajectory profile");

        private String label;
        FEATURE_TYPE(String label){
            this.label = label;
        }

        public String getLabel(){
            return label;
        }
    }

    /**
     * Null until setFeature_type is called; while null, every is* predicate returns false.
     */
    private FEATURE_TYPE feature_type;

    public enum NETCDF_FORMAT {
        CFPoint,
        HFRadar,
        EGOGlider,
        CFPointFromEGOGlider
    }

    public enum HFRADAR_FORMAT {
        HFRADAR_RADIAL,
        HFRADAR_TOTAL
    }

    public enum HFRADAR_DIMENSIONS_FORMAT {
        HFRADAR_LATLON,
        HFRADAR_BEARRNGE,
    }

    private NETCDF_FORMAT netcdfFormat;
    private HFRADAR_FORMAT hfradarFormat;
    private HFRADAR_DIMENSIONS_FORMAT hfradarDimensionsFormat;

    private Dimension dimInstance;

    private Dimension dimMaxZ;
    private Dimension dimMaxT;


    private HashMap<String, Variable> sdnVars;
    private HashMap<String, Variable> coordVars;
    /**
     * Linked so that iteration follows the order variables were added, unlike the other three
     * maps, whose order is unspecified. All four are keyed by variable name, so adding a second
     * variable with the same name replaces the first.
     */
    private LinkedHashMap<String, Variable> geophysicalVars;
    private HashMap<String, Variable> geophysicalQCVars;

    private Variable zVar;

    /**
     * Both flags start false and change only through their setters.
     */
    private boolean hasSDNReferences = false;
    private boolean hasSDNXLinks = false;

    /**
     * Keyed first by vocabulary list, then by deprecated term, giving the replacement term.
     */
    private HashMap<String, HashMap<String, String>> deprecatedTerms;

    private String shipCode;

    public CFModel() {
        sdnVars = new HashMap<>();
        coordVars = new HashMap<>();
        geophysicalVars = new LinkedHashMap<>();
        geophysicalQCVars = new HashMap<>();
        deprecatedTerms = new HashMap<>();
    }

    /**
     * The first replacement recorded wins: after addDeprecated("L","A","B"), a later
     * addDeprecated("L","A","C") is ignored and A still maps to B. The inner map for a list is
     * created on its first use.
     */
    public void addDeprecated(String bodcList, String deprecatedTerm, String newTerm) {
        if (!deprecatedTerms.containsKey(bodcList)) {
            deprecatedTerms.put(bodcList, new HashMap<>());
        }
        if (!deprecatedTerms.get(bodcList).containsKey(deprecatedTerm)) {
            deprecatedTerms.get(bodcList).put(deprecatedTerm, newTerm);
        }
    }

    /**
     * Returns null both for an unknown list and for a term with no entry. Only one step is looked
     * up, so if B is itself mapped to D, A still yields B.
     */
    public String getReplacementTerm(String bodcList, String currentTerm) {
        String replacement = null;
        if (deprecatedTerms.containsKey(bodcList) && deprecatedTerms.get(bodcList).containsKey(currentTerm)) {
            replacement = deprecatedTerms.get(bodcList).get(currentTerm);
        }
        return replacement;
    }

    public FEATURE_TYPE getFeature_type() {
        return feature_type;
    }

    /**
     * Falls back to the given term: with A mapped to B, A gives B, while an unmapped X gives X.
     */
    public String getTermToUse(String bodcList, String currentTerm) {
        String repl = getReplacementTerm(bodcList, currentTerm);
        if (repl == null) {
            return currentTerm;
        } else {
            return repl;
        }
    }

    public void setFeature_type(FEATURE_TYPE feature_type) {
        this.feature_type = feature_type;
    }


    public Dimension getDimInstance() {
        return dimInstance;
    }

    public void setDimInstance(Dimension dimInstance) {
        this.dimInstance = dimInstance;
    }

    public Dimension getDimMaxZ() {
        return dimMaxZ;
    }

    public void setDimMaxZ(Dimension dimMaxZ) {
        this.dimMaxZ = dimMaxZ;
    }

    public Dimension getDimMaxT() {
        return dimMaxT;
    }

    public void setDimMaxT(Dimension dimMaxT) {
        this.dimMaxT = dimMaxT;
    }


    public void addSDNVar(Variable var) {
        sdnVars.put(var.getName(), var);
    }

    public void addCoordVar(Variable var) {
        coordVars.put(var.getName(), var);
    }

    /**
     * Returns null for a name absent from the chosen map; every current category has a case, so
     * the trailing null is reached only for a category without one.
     */
    public Variable getVariable(VAR_CATEGORY cat, String varName){
        switch(cat){
            case COORD:
                return coordVars.get(varName);
            case SDN:
                return sdnVars.get(varName);
            case GEOPH:
                return geophysicalVars.get(varName);
            case GEOPH_QC:
                return geophysicalQCVars.get(varName);
        }
        return null;
    }

    /**
     * Returns the model's own map rather than a copy, so changes made by the caller alter the
     * model.
     */
    public HashMap<String, Variable> getSdnVars() {
        return sdnVars;
    }

    public HashMap<String, Variable> getCoordVars() {
        return coordVars;
    }

    public Variable getzVar() {
        return zVar;
    }


    public void setzVar(Variable zVar) {
        this.zVar = zVar;
    }

    public HashMap<String, Variable> getGeophysicalVars() {
        return geophysicalVars;
    }

    public void addGeophysicalVar(Variable variable){
        geophysicalVars.put(variable.getName(), variable);
    }

    public HashMap<String, Variable> getGeophysicalQCVars() {
        return geophysicalQCVars;
    }

    public void addGeophysicalQCVar(Variable variable){
        geophysicalQCVars.put(variable.getName(), variable);
    }

    public boolean hasSDNReferences() {
        return hasSDNReferences;
    }

    public void setHasSDNReferences(boolean hasSDNReferences) {
        this.hasSDNReferences = hasSDNReferences;
    }

    public boolean hasSDNXLinks() {
        return hasSDNXLinks;
    }

    public void setHasSDNXLinks(boolean hasSDNXLinks) {
        this.hasSDNXLinks = hasSDNXLinks;
    }

    public String getShipCode() {
        return shipCode;
    }

    public void setShipCode(String shipCode) {
        this.shipCode = shipCode;
    }

    /**
     * Compares with ==, which works for enum constants and gives false while the feature type is
     * unset.
     */
    public boolean isProfile(){
        return feature_type == FEATURE_TYPE.profile;
    }

    public boolean isTimeSeries(){
        return feature_type == FEATURE_TYPE.timeSeries;
    }

    public boolean isTrajectory(){
        return feature_type == FEATURE_TYPE.trajectory;
    }

    public boolean istimeSeriesProfile(){
        return feature_type == FEATURE_TYPE.timeSeriesProfile;
    }

    public boolean isTrajectoryProfile(){
        return feature_type == FEATURE_TYPE.trajectoryProfile;
    }

    public NETCDF_FORMAT getNetcdfFormat() {
        return netcdfFormat;
    }

    public void setNetcdfFormat(NETCDF_FORMAT netcdfFormat) {
        this.netcdfFormat = netcdfFormat;
    }

    public HFRADAR_FORMAT getHfradarFormat() {
        return hfradarFormat;
    }

    public void setHfradarFormat(HFRADAR_FORMAT hfradarFormat) {
        this.hfradarFormat = hfradarFormat;
    }

    public HFRADAR_DIMENSIONS_FORMAT getHfradarDimensionsFormat() {
        return hfradarDimensionsFormat;
    }

    public void setHfradarDimensionsFormat(HFRADAR_DIMENSIONS_FORMAT hfradarDimensionsFormat) {
        this.hfradarDimensionsFormat = hfradarDimensionsFormat;
    }
}
