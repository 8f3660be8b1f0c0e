/*
 * Builds and holds the netCDF-Java Dimension objects for an SDN CF point output. These are one
 * instance dimension, optional MAXZ and MAXT dimensions, three string dimensions and a REFMAX
 * dimension. The constructor creates them from its arguments and the default sizes. getDimensions
 * then gathers them in a fixed order, while getDimension, setDimension and updateDimension read or
 * swap single ones by dim_ID. Resizing replaces a field with a new Dimension, so lengths should be
 * settled before the dimensions are handed out.
 */
package fr.lorlerex.seadatanet.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.util.ArrayList;
import java.util.List;

import ucar.nc2.Dimension;

public class SdnDimensionManager {

    public static final int STRING_DATA_DEFAULT_SIZE = 40;
    public static final int STRING_SDNREF_DEFAULT_SIZE = 100;
    public static final int STRING_METADATA_DEFAULT_SIZE = 80;
    public static final int MAXREF_DEFAULT_SIZE = 200;

    public static final String STRING_DIM_PREFIX = "STRING";

    private Dimension dimInstance;
    private Dimension dimMaxZ;

    private Dimension dimMaxT;
    private Dimension dimStringMetadata;
    private Dimension dimStringData;
    private Dimension dimStringSdnRef;
    private Dimension dimRefMax;


    /**
     * Keys for every dimension except the instance one, which has no constant and is reached only
     * through getDimInstance and setDimInstance.
     */
    public static enum dim_ID {
        MAXZ,
        MAXT,
        REFMAX,
        STRING_DATA,
        STRING_METADATA,
        STRING_SDNREF
    }

    public void setDimInstance(Dimension dimInstance) {
        this.dimInstance = dimInstance;
    }

    public void setDimMaxZ(Dimension dimMaxZ) {
        this.dimMaxZ = dimMaxZ;
    }

    public void setDimMaxT(Dimension dimMaxT) {
        this.dimMaxT = dimMaxT;
    }

    public void setDimRefMax(Dimension dimRefMax) {
        this.dimRefMax = dimRefMax;
    }

    /**
     * The instance dimension is always created as shared and unlimited, following the netCDF-Java
     * five-argument constructor; a null instance throws NullPointerException when it is unboxed
     * for the comparison. MAXZ and MAXT are created only for non-null positive sizes, so maxZ of 0
     * leaves dimMaxZ null.
     */
    public SdnDimensionManager(Integer instance, Integer maxZ, Integer maxT) {
        if (instance == 1) {
            dimInstance = new Dimension(ParameterNames.INSTANCE, instance, true, true, false);
        } else {
            dimInstance = new Dimension(ParameterNames.INSTANCE, instance, true, true, false);
        }

        if (maxZ != null && maxZ > 0) {
            dimMaxZ = new Dimension(ParameterNames.MAXZ, maxZ);
        }

        if (maxT != null && maxT > 0) {
            dimMaxT = new Dimension(ParameterNames.MAXT, maxT);
        }

        dimStringMetadata = new Dimension(ParameterNames.STRING_METADATA, STRING_METADATA_DEFAULT_SIZE);
        dimStringData = new Dimension(ParameterNames.STRING_DATA, STRING_DATA_DEFAULT_SIZE);
        dimStringSdnRef = new Dimension(ParameterNames.STRING_SDNREF, STRING_SDNREF_DEFAULT_SIZE);
        dimRefMax = new Dimension(ParameterNames.REFMAX, MAXREF_DEFAULT_SIZE);
    }


    /**
     * Returns a new list on each call, ordered instance, MAXZ, MAXT, string metadata, string data,
     * SDN reference, REFMAX; null slots are skipped for all but the instance dimension, which is
     * added without a check.
     */
    public List<Dimension> getDimensions() {
        List<Dimension> dimensions = new ArrayList<>();
        dimensions.add(dimInstance);
        if (dimMaxZ != null) dimensions.add(dimMaxZ);
        if (dimMaxT != null) dimensions.add(dimMaxT);
        if (dimStringMetadata != null) dimensions.add(dimStringMetadata);
        if (dimStringData != null) dimensions.add(dimStringData);
        if (dimStringSdnRef != null) dimensions.add(dimStringSdnRef);
        if (dimRefMax != null) dimensions.add(dimRefMax);

        return dimensions;
    }

    /**
     * Returns null for MAXZ or MAXT when the constructor left them unset; a null id throws
     * NullPointerException from the enum switch.
     */
    public Dimension getDimension(dim_ID id) {
        switch (id) {
            case MAXT:
                return dimMaxT;
            case MAXZ:
                return dimMaxZ;
            case STRING_DATA:
                return dimStringData;
            case STRING_METADATA:
                return dimStringMetadata;
            case STRING_SDNREF:
                return dimStringSdnRef;
            case REFMAX:
                return dimRefMax;

        }
        return null;
    }

    public void setDimension(dim_ID id, Dimension value) {
        switch (id) {
            case MAXT:
                setDimMaxT(value);
                break;
            case MAXZ:
                setDimMaxZ(value);
                break;
            case STRING_DATA:
                dimStringData = value;
                break;
            case STRING_METADATA:
                dimStringMetadata = value;
                break;
            case STRING_SDNREF:
                dimStringSdnRef = value;
                break;
            case REFMAX:
                setDimRefMax(value);
                break;

        }
    }


    /**
     * True only when MAXT or MAXZ exists and the instance dimension has been set to null through
     * setDimInstance, since the constructor always creates it; for example, a manager built with
     * (1, 10, null) returns false.
     */
    public boolean isSDNCompliant() {
        if ((dimMaxT != null || dimMaxZ != null) && dimInstance == null) {
            return true;
        }
        return false;
    }

    public Dimension getDimInstance() {
        return dimInstance;
    }

    public Dimension getDimMaxZ() {
        return dimMaxZ;
    }

    public Dimension getDimMaxT() {
        return dimMaxT;
    }

    /**
     * Prefers MAXZ: with both set, MAXZ is returned and MAXT is ignored; returns null when neither
     * exists.
     */
    public Dimension getDimMax() {
        if (dimMaxZ != null) {
            return dimMaxZ;
        } else if (dimMaxT != null) {
            return dimMaxT;
        }
        return null;
    }

    public Dimension getRefMax() {
        return dimRefMax;
    }

    /**
     * Keeps the current dimension's name and delegates to the three-argument form, so the
     * dimension for id must already exist, or getName throws NullPointerException (e.g. MAXZ after
     * maxZ of 0). Example: STRING_DATA with 64 replaces the 40-long default with a 64-long
     * dimension of the same name.
     */
    public void updateDimension(dim_ID id, int length) {
        switch(id){
            case MAXT:
                updateDimension(id, dimMaxT.getName(), length);
                break;
            case MAXZ:
                updateDimension(id, dimMaxZ.getName(), length);
                break;
            case REFMAX:
                updateDimension(id, dimRefMax.getName(), length);
                break;
            case STRING_DATA:
                updateDimension(id, dimStringData.getName(), length);
                break;
            case STRING_METADATA:
                updateDimension(id, dimStringMetadata.getName(), length);
                break;
            case STRING_SDNREF:
                updateDimension(id, dimStringSdnRef.getName(), length);
        }
    }

    /**
     * Assigns a new Dimension instead of changing the old one, so lists or variables already
     * holding the previous object keep its old length; only later getter calls see the new size.
     */
    public void updateDimension(dim_ID id, String name, int length){
        switch (id) {
            case MAXT:
                dimMaxT = new Dimension(name, length);
                break;
            case MAXZ:
                dimMaxZ = new Dimension(name, length);
                break;
            case REFMAX:
                dimRefMax = new Dimension(name, length);
                break;
            case STRING_DATA:
                dimStringData = new Dimension(name, length);
                break;
            case STRING_METADATA:
                dimStringMetadata = new Dimension(name, length);
                break;
            case STRING_SDNREF:
                dimStringSdnRef = new Dimension(name, length);
                break;
        }
    }
}
