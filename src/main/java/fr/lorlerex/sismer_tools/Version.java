/*
 * Holds a trimmed version string, with null stored as empty, and orders versions by number rather
 * than as text.
 */
package fr.lorlerex.sismer_tools;

/**
 * A dotted numeric version ("1.2", "1.10.3"), compared component by component.
 */
public class Version implements Comparable<Version> {
	private final String version;

	public Version(String version) {
		this.version = version == null ? "" : version.trim();
	}

	public String get() {
		return version;
	}

	/**
	 * Numeric comparison of each dotted component; a missing component counts as 0, a component with no
	 * digits as 0 too.
	 */
	@Override
	public int compareTo(Version other) {
		String[] mine = version.split("\\.");
		String[] theirs = other.version.split("\\.");
		// Runs to the longer length, so "1.2" equals "1.2.0", and "1.10.3" is above "1.2" because
		// 10 > 2.
		for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
			int cmp = Long.compare(component(mine, i), component(theirs, i));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	private static long component(String[] parts, int i) {
		// Keeps only the leading digits: "10rc1" gives 10 and "rc1" gives 0. A run of digits
		// beyond the long range makes parseLong throw NumberFormatException.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
}
