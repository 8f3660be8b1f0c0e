/*
 * Plugs EGO glider files into the Validator sequence with the EGOGlider format. Every hook is
 * empty, so these hooks add no errors or warnings of their own.
 */
package fr.lorlerex.seadatanet.cfpoint.input.validation;

import fr.lorlerex.seadatanet.cfpoint.input.CFModel;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;

/**
 * Validator of an EGO glider NetCDF file. CFReader recognises such a file but does not validate it
 * (its format is checked by the EGO format checker), so the checks are left empty.
 */
public class EGOGliderValidator extends Validator {

	/**
	 * Only the format is fixed here; the input file goes to the base unchanged.
	 */
	public EGOGliderValidator(NetcdfFile inputFile) {
		super(inputFile, CFModel.NETCDF_FORMAT.EGOGlider);
	}

	@Override
	protected void checkNetCdfFileId(NetcdfFile netcdfFile) {
	}

	@Override
	protected void checkGlobalAttributeConvention(Attribute conventions) {
	}

	@Override
	protected void checkSpecificGlobalAttributes(NetcdfFile inputFile) {
	}

	@Override
	protected void checkSpecificDimensions(NetcdfFile inputFile, CFModel model) {
	}

	@Override
	protected void checkSpecificSDNVars() {
	}

	@Override
	protected void checkSpecificCoordVars() {
	}

	@Override
	protected void checkSpecificGeophysicalVars(String zVarName) {
	}

	@Override
	protected void checkSpecificGeophysicalQCVars() {
	}
}
