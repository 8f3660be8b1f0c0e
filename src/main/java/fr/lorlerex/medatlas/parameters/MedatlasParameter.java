/*
 * Mutable description of one station parameter: the header values (P09 code, name, unit and
 * missing-value text) plus SeaDataNet codes that stay null until their setters run.
 * Station.addParameter indexes a parameter by getCode(). If setCode runs after the parameter was
 * added, the station's P09 index still holds the old code. The missing-value text is the only
 * value that can never change.
 */
package fr.lorlerex.medatlas.parameters;

/**
 * A parameter of a MEDATLAS station header: its P09 code, name, unit and default value as written,
 * and the SeaDataNet terms (P01, P06, L22, L33) found for it.
 */
public class MedatlasParameter {

	private String code;
	private String fullName;
	private String unit;
	/**
	 * Final and kept as text, so data tokens are compared with it as strings rather than as
	 * numbers.
	 */
	private final String defaultValue;
	/**
	 * codeP01, nameP01 and unitCode start null and stay null until set, so callers must allow for
	 * null.
	 */
	private String codeP01;
	private String nameP01;
	private String unitCode;
	/**
	 * Both codes start null; a parameter without an L22 or L33 code keeps null here.
	 */
	private String instrument_L22_code;
	private String fall_rate_L33_code;

	/**
	 * @param defaultValue the missing-value text exactly as written in the data lines
	 */
	public MedatlasParameter(String code, String fullName, String unit, String defaultValue) {
		this.code = code;
		this.fullName = fullName;
		this.unit = unit;
		this.defaultValue = defaultValue;
	}

	/** The P09 code. */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/** The missing-value text exactly as written in the data lines. */
	public String getDefault() {
		return defaultValue;
	}

	public String getCodeP01() {
		return codeP01;
	}

	public void setCodeP01(String codeP01) {
		this.codeP01 = codeP01;
	}

	public String getNameP01() {
		return nameP01;
	}

	public void setNameP01(String nameP01) {
		this.nameP01 = nameP01;
	}

	/** The P06 code. */
	public String getUnitCode() {
		return unitCode;
	}

	public void setUnitCode(String unitCode) {
		this.unitCode = unitCode;
	}

	/** The unit as written in the header, then the P06 label once known. */
	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getInstrument_L22_code() {
		return instrument_L22_code;
	}

	public void setInstrument_L22_code(String instrument_L22_code) {
		this.instrument_L22_code = instrument_L22_code;
	}

	public String getFall_rate_L33_code() {
		return fall_rate_L33_code;
	}

	public void setFall_rate_L33_code(String fall_rate_L33_code) {
		this.fall_rate_L33_code = fall_rate_L33_code;
	}
}
