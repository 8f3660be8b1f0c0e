/*
 * Immutable value object built once for each written CDI. The constructor stores its arguments
 * without checks, so any of them may be null and modus may hold values other than 1 or 3.
 */
package fr.lorlerex.sismer_tools.coupling;

import fr.lorlerex.sismer_tools.seadatanet.Format;

/**
 * Links a written CDI to the output file holding it; modus is 1 when a single station is written and 3
 * when several are.
 */
public class CouplingRecord {
	private final String cdi;
	private final int modus;
	private final Format format;
	private final String outputFileAbsolutePath;

	public CouplingRecord(String cdi, int modus, Format format, String outputFileAbsolutePath) {
		this.cdi = cdi;
		this.modus = modus;
		this.format = format;
		this.outputFileAbsolutePath = outputFileAbsolutePath;
	}

	public String getCdi() {
		return cdi;
	}

	public int getModus() {
		return modus;
	}

	public Format getFormat() {
		return format;
	}

	public String getOutputFileAbsolutePath() {
		return outputFileAbsolutePath;
	}
}
