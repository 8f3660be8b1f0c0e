/*
 * Immutable pair of a value and its one-character quality flag, built either from the token text
 * or from a parsed Double. getValue returns Object, so callers must check its type. A bare null
 * argument matches both constructors, so it needs a cast to choose one.
 */
package fr.lorlerex.medatlas.model;

/**
 * A value and its quality flag.
 */
public class Value {

	private final Object value;
	private final char qualityValue;

	/**
	 * @param value the token exactly as written
	 */
	public Value(String value, char qualityValue) {
		this.value = value;
		this.qualityValue = qualityValue;
	}

	public Value(Double value, char qualityValue) {
		this.value = value;
		this.qualityValue = qualityValue;
	}

	/** The String as written, or the Double. */
	public Object getValue() {
		return value;
	}

	public char getQualityValue() {
		return qualityValue;
	}
}
