/*
 * Immutable triple with no checks on its arguments; the classic validator builds six of them,
 * keyed by their P01 code.
 */
package fr.lorlerex.seadatanet.odv.input.validator;

/**
 * A parameter a specific ODV format knows: its P01 code, the P06 unit it must use (null when any
 * unit is accepted) and the recommended column name.
 */
public class SpecificParameter {
	private final String codeP01;
	private final String codeP06;
	private final String codeLocal;

	public SpecificParameter(String codeP01, String codeP06, String codeLocal) {
		this.codeP01 = codeP01;
		this.codeP06 = codeP06;
		this.codeLocal = codeLocal;
	}

	public String getCodeP01() {
		return codeP01;
	}

	public String getCodeP06() {
		return codeP06;
	}

	public String getCodeLocal() {
		return codeLocal;
	}
}
