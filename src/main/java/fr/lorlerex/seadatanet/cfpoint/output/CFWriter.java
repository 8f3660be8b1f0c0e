package fr.lorlerex.seadatanet.cfpoint.output;

import java.util.List;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.CFReader;

/**
 * Writes the selected stations of a CF-point input to a new, corrected CF-point file.
 */
public class CFWriter extends Writer {
	private String outputFileAbsolutePath;
	private String originatorSoftwareName;
	private String originatorSoftwareVersion;
	private String unitsTranslationFileName;

	public CFWriter(CFReader input, String outputFileAbsolutePath, String originatorSoftwareName,
			String originatorSoftwareVersion, String unitsTranslationFileName) throws CFPointException {
		this.input = input;
		this.outputFileAbsolutePath = outputFileAbsolutePath;
		this.originatorSoftwareName = originatorSoftwareName;
		this.originatorSoftwareVersion = originatorSoftwareVersion;
		this.unitsTranslationFileName = unitsTranslationFileName;
	}

	@Override
	public void write(List<String> cdiList) throws CFPointException {
		super.write(cdiList);
	}
}
