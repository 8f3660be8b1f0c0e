/*
 * Parses the leading digits of a trimmed string into an int: " 12abc" gives 12, while text without
 * leading digits, such as "-3", throws IllegalArgumentException.
 */
package fr.lorlerex.sismer_tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringTools {
	//~ Field

	private static final Pattern FirstIntPattern = Pattern.compile("^([0-9]+).*$");

	//~ Method

	public static int keepFirstInt( String value ){
		Matcher m = FirstIntPattern.matcher( value.trim() );
		if( m.matches() ){
			return Integer.valueOf(m.group(1));
		} else {
			throw new IllegalArgumentException("invalid pattern");
		}
	}

}
