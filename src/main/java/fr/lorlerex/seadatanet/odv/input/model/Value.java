/*
 * Pairs a cell's value with its flag byte; both fields are mutable and either may be null.
 */
package fr.lorlerex.seadatanet.odv.input.model;

/**
 * One cell of an ODV data row: its typed value (Double, Long date in ms, Integer, String or null
 * when the cell is empty) and its quality flag, the byte of the flag character ('9', i.e. 57,
 * for an empty cell).
 */
public class Value {
	private Object value;
	private Byte qualityValue;

	/**
	 * Leaves both fields null, so unboxing the flag would then throw NullPointerException.
	 */
	public Value() {
	}

	public Value(Object value, Byte qualityValue) {
		this.value = value;
		this.qualityValue = qualityValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Byte getQualityValue() {
		return qualityValue;
	}

	public void setQualityValue(Byte qualityValue) {
		this.qualityValue = qualityValue;
	}
}
