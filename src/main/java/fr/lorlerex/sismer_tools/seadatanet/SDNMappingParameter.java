/*
 * Converts one SDN parameter mapping line between its text form and bare codes. parse strips the
 * elements one after another from the front of the trimmed line, with each pattern anchored at its
 * start. That enforces the order subject, object, units, instrument, fall rate, and any leftover
 * text fails. The five-argument constructor instead takes codes from calling code and removes
 * their prefixes. Both paths feed the getters and toString, which rebuilds the line with the
 * current prefixes, so parsing and then printing upgrades a vocabulary-1 line.
 */
package fr.lorlerex.sismer_tools.seadatanet;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.resources.Messages;

/**
 * One line of an SDN_parameter_mapping block: the local column name (subject) mapped to its P01
 * parameter (object), its P06 unit and, optionally, its L22 instrument and L33 fall rate, e.g.
 * <pre>
 * &lt;subject&gt;SDN:LOCAL:TEMPPR01&lt;/subject&gt;&lt;object&gt;SDN:P01::TEMPPR01&lt;/object&gt;&lt;units&gt;SDN:P06::UPAA&lt;/units&gt;&lt;instrument&gt;SDN:L22::TOOL0022&lt;/instrument&gt;
 * </pre>
 * The codes are kept bare (without their SDN prefix); absent ones are "". Older files use the
 * vocabulary-1 prefixes SDN:P011:: and SDN:P061::, which {@link #parse(String)} accepts and
 * {@link #isVocabV1()} reports. {@link #toString()} always writes the current prefixes.
 */
public class SDNMappingParameter {

	public static final String SEMANTIC_HEADER_SDN_P01 = "SDN:P01::";
	public static final String SEMANTIC_HEADER_SDN_P06 = "SDN:P06::";
	private static final String SEMANTIC_HEADER_SDN_L22 = "SDN:L22::";
	private static final String SEMANTIC_HEADER_SDN_L33 = "SDN:L33::";
	private static final String SEMANTIC_HEADER_SDN_LOCAL = "SDN:LOCAL:";

	/**
	 * Lazy match: the subject ends at the first closing subject tag, so it may contain blanks but
	 * not that tag.
	 */
	private static final Pattern SUBJECT = Pattern.compile("^<subject>SDN:LOCAL:(.+?)</subject>");
	/**
	 * Group 1 tells the current list from the vocabulary-1 one; group 2 is the bare code, which
	 * must be non-empty and free of whitespace.
	 */
	private static final Pattern OBJECT = Pattern.compile("^<object>SDN:(P01|P011)::(\\S+?)</object>");
	private static final Pattern UNITS = Pattern.compile("^<units>SDN:(P06|P061)::(\\S+?)</units>");
	/**
	 * The prefix group is optional, so an empty instrument element leaves group 1 null, which
	 * parse reads as an absent instrument; the code itself may also be empty.
	 */
	private static final Pattern INSTRUMENT = Pattern.compile("^<instrument>(?:SDN:L22::(\\S*?))?</instrument>");
	private static final Pattern FALL_RATE = Pattern.compile("^<fall_rate>(?:SDN:L33::(\\S*?))?</fall_rate>");

	/**
	 * Every code defaults to "" rather than null; toString relies on that test to leave out
	 * instrument and fall rate.
	 */
	private String subject = "";
	private String object = "";
	private String unit = "";
	private String instrument = "";
	private String fall_rate = "";
	private boolean vocabV1 = false;

	/**
	 * Empty mapping: every code is "".
	 */
	public SDNMappingParameter() {
	}

	/**
	 * Mapping of a column. Codes may be given bare or with their SDN prefix; null means absent.
	 * @param subject column name
	 * @param p01 P01 parameter code
	 * @param instrument L22 instrument code or URN, may be null
	 * @param fallRate L33 fall rate code or URN, may be null
	 * @param p06 P06 unit code
	 */
	public SDNMappingParameter(String subject, String p01, String instrument, String fallRate, String p06) {
		// Only the SDN:LOCAL: prefix is removed from the subject, and it is not trimmed as the
		// other codes are; e.g. SDN:LOCAL:TEMP gives TEMP.
		this.subject = subject == null ? "" : (subject.startsWith(SEMANTIC_HEADER_SDN_LOCAL) ? subject.substring(SEMANTIC_HEADER_SDN_LOCAL.length()) : subject);
		this.object = bare(p01);
		this.instrument = bare(instrument);
		this.fall_rate = bare(fallRate);
		this.unit = bare(p06);
	}

	private static String bare(String code) {
		// Trims, then leaves prefix removal to SDNTools; null becomes "", so the code fields never
		// hold null.
		return code == null ? "" : SDNTools.getCodeWithoutSdnPrefix(code.trim());
	}

	/**
	 * Reads a mapping line, as found after "//" in ODV files or after the marker character in
	 * MEDATLAS files. Subject, object and units are required, in this order; instrument and fall
	 * rate may follow. Blanks between the elements are allowed.
	 * @param line the mapping line without its comment marker
	 * @return the mapping, with bare codes
	 * @throws SismerToolsException if the line is not a valid mapping line
	 */
	public static SDNMappingParameter parse(String line) throws SismerToolsException {
		SDNMappingParameter param = new SDNMappingParameter();
		// A null line is read as empty, so it fails the subject check with a SismerToolsException
		// rather than a NullPointerException.
		String rest = line == null ? "" : line.trim();

		Matcher m = SUBJECT.matcher(rest);
		if (!m.find()) {
			throw new SismerToolsException("invalid subject in SDN parameter mapping line: " + line);
		}
		param.subject = m.group(1);
		// Each step cuts off what matched and trims, so blanks between elements are accepted and
		// the next pattern again finds its element at position 0.
		rest = rest.substring(m.end()).trim();

		m = OBJECT.matcher(rest);
		if (!m.find()) {
			throw new SismerToolsException(MessageFormat.format(Messages.error_parse_object_parameter, line));
		}
		param.object = m.group(2);
		// Example: object SDN:P011::TEMPPR01 with units SDN:P06::UPAA still sets vocabV1, because
		// the units step only ORs its own check in and one old prefix is enough.
		param.vocabV1 = m.group(1).equals("P011");
		rest = rest.substring(m.end()).trim();

		m = UNITS.matcher(rest);
		if (!m.find()) {
			throw new SismerToolsException(MessageFormat.format(Messages.error_parse_unit, line));
		}
		param.unit = m.group(2);
		param.vocabV1 = param.vocabV1 || m.group(1).equals("P061");
		rest = rest.substring(m.end()).trim();

		// Instrument and fall rate are optional and accepted only in this order; a fall rate
		// written first leaves the instrument element in rest, which the final check rejects.
		m = INSTRUMENT.matcher(rest);
		if (m.find()) {
			param.instrument = m.group(1) == null ? "" : m.group(1);
			rest = rest.substring(m.end()).trim();
		}
		m = FALL_RATE.matcher(rest);
		if (m.find()) {
			param.fall_rate = m.group(1) == null ? "" : m.group(1);
			rest = rest.substring(m.end()).trim();
		}
		// Anything left over, such as a repeated element or an unknown tag, makes the whole line
		// invalid.
		if (!rest.isEmpty()) {
			throw new SismerToolsException("unexpected text in SDN parameter mapping line: " + line);
		}
		return param;
	}

	public String getSubject() {
		return subject;
	}

	public String getObject() {
		return object;
	}

	public String getUnit() {
		return unit;
	}

	public String getInstrument() {
		return instrument;
	}

	public String getFall_rate() {
		return fall_rate;
	}

	/**
	 * True if the parsed line used the vocabulary-1 prefix SDN:P011:: or SDN:P061::.
	 */
	public boolean isVocabV1() {
		return vocabV1;
	}

	/**
	 * The mapping line, with the current prefixes; instrument and fall rate only when set.
	 */
	@Override
	public String toString() {
		// A vocabulary-1 line comes out with the P01 and P06 prefixes, and an empty instrument
		// element read by parse is dropped, so the output may differ from the parsed text.
		StringBuilder sb = new StringBuilder();
		sb.append("<subject>").append(SEMANTIC_HEADER_SDN_LOCAL).append(subject).append("</subject>");
		sb.append("<object>").append(SEMANTIC_HEADER_SDN_P01).append(object).append("</object>");
		sb.append("<units>").append(SEMANTIC_HEADER_SDN_P06).append(unit).append("</units>");
		if (!instrument.isEmpty()) {
			sb.append("<instrument>").append(SEMANTIC_HEADER_SDN_L22).append(instrument).append("</instrument>");
		}
		if (!fall_rate.isEmpty()) {
			sb.append("<fall_rate>").append(SEMANTIC_HEADER_SDN_L33).append(fall_rate).append("</fall_rate>");
		}
		return sb.toString();
	}
}
