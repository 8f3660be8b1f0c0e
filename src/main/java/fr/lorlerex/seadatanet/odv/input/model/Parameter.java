/*
 * Describes one data column and works out its role from its vocabulary codes. Setters fill in the
 * header data, and the index fields place the column's value and flag within a row. isDate,
 * isPress, isDepth and isHeight derive the role from codeP01, codeP06 and labelP01.
 * reinitMaxString40Length resets the text length counter, and updateMaxString40Length then raises
 * it, so the counter holds the largest length offered since the last reset.
 */
package fr.lorlerex.seadatanet.odv.input.model;

/**
 * A data column of an ODV file, described by its column header and its SDN_parameter_mapping line:
 * local name, P01/P06 (L22, L33) codes with their vocabulary labels, and the positions of
 * its value and quality flag fields in a data row.
 */
public class Parameter {

	/**
	 * Kind of values a column holds: text columns are written "name:INDEXED_TEXT".
	 */
	public enum ParameterType {
		TEXT, NUMERIC
	}

	/** P01 codes of the date columns written as ISO 8601 text or chronological Julian days. */
	public static final String P01_ISO8601 = "DTUT8601";
	/**
	 * Compared in isDate; the P06 unit code also marks ISO 8601 columns whatever their P01 code.
	 */
	public static final String P01_CHRONOLOGICAL_JULIAN_DATE = "CJDY1101";
	public static final String P06_ISO8601 = "TISO";

	private String codeLocal;
	private String uniqueName;
	private String codeP01;
	private String codeP06;
	private String labelP01;
	private String labelP06;
	private String objectURN;
	private String unitURN;
	/**
	 * These start as "" and the setters turn null into "", so their getters never return null.
	 */
	private String instrument_L22_code = "";
	private String fall_rate_L33_code = "";
	private ParameterType parameterType;
	/**
	 * -1 until a position is set; for the quality index, -1 also means the column has no flag
	 * field.
	 */
	private int columnIndex = -1;
	private int qualityColumnIndex = -1;
	private int maxString40Length = 0;

	/**
	 * @return the column name in the file, without its unit
	 */
	public String getCodeLocal() {
		return codeLocal;
	}

	public void setCodeLocal(String codeLocal) {
		this.codeLocal = codeLocal;
	}

	/**
	 * @return the name keying this column's values and naming its CF variable: the P01 code, with
	 *         a suffix when several columns share that code
	 */
	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getCodeP01() {
		return codeP01;
	}

	public void setCodeP01(String codeP01) {
		this.codeP01 = codeP01;
	}

	public String getCodeP06() {
		return codeP06;
	}

	public void setCodeP06(String codeP06) {
		this.codeP06 = codeP06;
	}

	public String getLabelP01() {
		return labelP01;
	}

	public void setLabelP01(String labelP01) {
		this.labelP01 = labelP01;
	}

	public String getLabelP06() {
		return labelP06;
	}

	public void setLabelP06(String labelP06) {
		this.labelP06 = labelP06;
	}

	public String getObjectURN() {
		return objectURN;
	}

	public void setObjectURN(String objectURN) {
		this.objectURN = objectURN;
	}

	public String getUnitURN() {
		return unitURN;
	}

	public void setUnitURN(String unitURN) {
		this.unitURN = unitURN;
	}

	/**
	 * @return the L22 instrument code, "" when none
	 */
	public String getInstrument_L22_code() {
		return instrument_L22_code;
	}

	public void setInstrument_L22_code(String instrument_L22_code) {
		this.instrument_L22_code = instrument_L22_code == null ? "" : instrument_L22_code;
	}

	/**
	 * @return the L33 fall rate code, "" when none
	 */
	public String getFall_rate_L33_code() {
		return fall_rate_L33_code;
	}

	public void setFall_rate_L33_code(String fall_rate_L33_code) {
		this.fall_rate_L33_code = fall_rate_L33_code == null ? "" : fall_rate_L33_code;
	}

	public ParameterType getParameterType() {
		return parameterType;
	}

	public void setParameterType(ParameterType parameterType) {
		this.parameterType = parameterType;
	}

	/**
	 * @return the position of the value field in a data row
	 */
	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * @return the position of the quality flag field in a data row, -1 when the column has none
	 */
	public int getQualityColumnIndex() {
		return qualityColumnIndex;
	}

	public void setQualityColumnIndex(int qualityColumnIndex) {
		this.qualityColumnIndex = qualityColumnIndex;
	}

	/**
	 * @return true for a date column (ISO 8601 text or chronological Julian days), whose values are
	 *         read as ms since the epoch
	 */
	public boolean isDate() {
		// The constants come first in equals, so a null code gives false rather than an exception.
		// A column with codeP01 null but codeP06 TISO still counts as a date.
		return P01_ISO8601.equals(codeP01) || P01_CHRONOLOGICAL_JULIAN_DATE.equals(codeP01)
				|| P06_ISO8601.equals(codeP06);
	}

	/**
	 * @return true for a sea pressure column (P01 PRES..., label "Pressure ...")
	 */
	public boolean isPress() {
		// Case-sensitive prefix tests: codeP01 PRESPR01 matches, and so does a label starting
		// "Pressure", but a label starting "pressure" does not.
		return startsWith(codeP01, "PRES") || startsWith(labelP01, "Pressure");
	}

	/**
	 * @return true for a depth column (ADEPZZ01, DEPH..., COREDIST, label "Depth ...")
	 */
	public boolean isDepth() {
		// Matches the exact codes ADEPZZ01 and COREDIST, any code starting with DEPH, or a label
		// starting with Depth. A null code or label fails only its own test.
		return "ADEPZZ01".equals(codeP01) || "COREDIST".equals(codeP01) || startsWith(codeP01, "DEPH")
				|| startsWith(labelP01, "Depth");
	}

	/**
	 * @return true for a height column (AHSF..., label "Height ...")
	 */
	public boolean isHeight() {
		return startsWith(codeP01, "AHSF") || startsWith(labelP01, "Height");
	}

	private static boolean startsWith(String text, String start) {
		// Null-safe prefix test shared by the role checks.
		return text != null && text.startsWith(start);
	}

	/**
	 * @return the longest text length recorded since the last reinitialisation
	 */
	public int getMaxString40Length() {
		return maxString40Length;
	}

	/**
	 * Starts the text length tracking again (before the stations are written).
	 */
	public void reinitMaxString40Length() {
		// Must run before a new series of updates, or the maximum keeps the largest length from
		// earlier calls.
		maxString40Length = 0;
	}

	/**
	 * Keeps the given text length when it is the longest seen.
	 */
	public void updateMaxString40Length(int length) {
		// Only ever raises the maximum: lengths 12, 30 and then 7 leave 30, and a zero or negative
		// length never changes it.
		if (length > maxString40Length) {
			maxString40Length = length;
		}
	}
}
