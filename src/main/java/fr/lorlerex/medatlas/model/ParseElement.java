/*
 * Describes one fixed-column field of a header line. readValue cuts the field out by its columns,
 * and hasKeyWord checks the label written before it. The begin column and length come from the
 * layout resource through Properties.
 */
package fr.lorlerex.medatlas.model;

/**
 * One field of a fixed-format MEDATLAS header line: the keyword written before it, its 1-based
 * begin column and its length (-1 for the rest of the line).
 */
public class ParseElement {

	private final String keyWord;
	private final int begin;
	private final int length;

	public ParseElement(String keyWord, int begin, int length) {
		this.keyWord = keyWord;
		this.begin = begin;
		this.length = length;
	}

	public String getKeyWord() {
		return keyWord;
	}

	/**
	 * Returns the field, trimmed: "" when it is blank or when the line ends before it.
	 */
	public String readValue(String line) {
		// Turns the 1-based column into a 0-based index. For example, begin 5 and length 3 on
		// "*ABC12345" give substring(4, 7), which is "123". A line that ends inside the field
		// returns the part that is there instead of failing.
		int start = begin - 1;
		if (line == null || start >= line.length()) {
			return "";
		}
		int end = length < 0 ? line.length() : Math.min(line.length(), start + length);
		return line.substring(start, end).trim();
	}

	/**
	 * True when the text before the field, blanks between them left aside, ends with the keyword.
	 */
	public boolean hasKeyWord(String line) {
		// Takes at most begin-1 characters, so a short line is checked as a whole. Trailing blanks
		// are stripped, so "Project=   " followed by the field still matches. Unlike readValue, a
		// null line throws NullPointerException here.
		String before = line.substring(0, Math.min(line.length(), begin - 1));
		return before.stripTrailing().endsWith(keyWord);
	}
}
