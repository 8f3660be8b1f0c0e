/*
 * Pins down the rules of the shared helpers: Julian-day and ISO date conversion, numeric version
 * order, degree-minute coordinates, the generated-by header line, leading-integer parsing, NetCDF
 * value conversion and dimension naming. Each test calls static helpers or builds a fresh object,
 * so the tests share no state and can run in any order.
 */
package fr.lorlerex.sismer_tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ucar.ma2.DataType;

import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager.dim_ID;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.util.CFPointUtils;
import fr.lorlerex.sismer_tools.DateTools.EnumDateTimeIsoPattern;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;

/**
 * Rules of the shared tools the jobs rest on.
 */
class FoundationTest {

	@Test
	void chronologicalJulianDaysConvertToUtcAndBack() {
		// a chronological Julian day begins at midnight: 2440588.0 is 1970-01-01T00:00Z
		assertEquals(0L, DateTools.julianChronologicalToLongUTC(2440588.0));
		// 2456806.75 is 16218.75 days after the epoch day 2440588.0, and 16218.75 × 86 400 000
		// gives 1 401 300 000 000 ms; the .75 of a day is what gives the 18:00 checked next.
		long millis = DateTools.julianChronologicalToLongUTC(2456806.75);
		assertEquals("2014-05-28T18:00:00.000", DateTools.getUTCLongAsString(millis, "yyyy-MM-dd'T'HH:mm:ss.SSS"));
		// The round trip is compared within 1e-9 of a day, far below a millisecond, because the
		// result comes back as a double.
		assertEquals(2456806.75, DateTools.longUTCToJulianChronological(millis), 1e-9);
	}

	@Test
	void isoPatternsNeedATimeZone() throws Exception {
		String seconds = EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_SEC_TIMEZONE.getPattern();
		String minutes = EnumDateTimeIsoPattern.YEAR_MONTH_DAY_HOUR_MIN_TIMEZONE.getPattern();
		// 17:08:22 at +02:00 is 15:08:22 UTC, which is 2 h 51 min 38 s (10 298 000 ms) before the
		// 18:00 above: 1401300000000 − 10298000 = 1401289702000.
		assertEquals(1401289702000L, DateTools.parseDateWithISOPattern("2014-05-28T17:08:22+02:00", seconds).getTime());
		// Z is accepted as the zone, and the minute pattern takes a time without seconds; these
		// two calls pass only if they do not throw.
		DateTools.parseDateWithISOPattern("2014-05-28T15:08:22Z", seconds);
		DateTools.parseDateWithISOPattern("2014-05-28T15:08Z", minutes);
		// A time with no zone at all is refused, and a pattern that stops at minutes refuses a
		// time that still has seconds.
		assertThrows(SismerToolsException.class, () -> DateTools.parseDateWithISOPattern("2014-05-28T15:08:22", seconds));
		assertThrows(SismerToolsException.class, () -> DateTools.parseDateWithISOPattern("2014-05-28T15:08:22Z", minutes));
		// This pattern has no zone and the string is read as UTC: 15:08 is 22 s before the
		// 15:08:22 parsed above, so 1401289702000 − 22000 = 1401289680000.
		assertEquals(1401289680000L, DateTools.getUTCDateStringAsLong("28052014 1508", "ddMMyyyy HHmm"));
	}

	@Test
	void versionsCompareNumerically() {
		// Parts are compared as numbers, not as text: 10 > 2, although "10" sorts before "2".
		assertTrue(new Version("1.10").compareTo(new Version("1.2")) > 0);
		assertTrue(new Version("1.1").compareTo(new Version("1.2")) < 0);
		// A missing trailing part counts as 0, so 1.2 and 1.2.0 are equal.
		assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0")));
	}

	@Test
	void degreesAndDecimalMinutesBecomeSignedDecimalDegrees() {
		// The minutes are divided by 60 and added to the degrees: 43 + 12.30 / 60 = 43.205.
		assertEquals(43.205, CoordinateTools.degMinDecToDegDec("N43 12.30"), 1e-9);
		// A W hemisphere letter or a leading minus makes the result negative: 5 + 30 / 60 = 5.5
		// becomes −5.5.
		assertEquals(-5.5, CoordinateTools.degMinDecToDegDec("W005 30.00"), 1e-9);
		assertEquals(-5.5, CoordinateTools.degMinDecToDegDec("-05 30.00"), 1e-9);
		// Minutes of 60 or more, here 75, and a value without the space-separated minute part are
		// rejected with NumberFormatException.
		assertThrows(NumberFormatException.class, () -> CoordinateTools.degMinDecToDegDec("N43 75.00"));
		assertThrows(NumberFormatException.class, () -> CoordinateTools.degMinDecToDegDec("N43.5"));
	}

	@Test
	void generatedByLineIsRecognisedAndFilled() {
		// With the last two arguments empty, the line is still built and is expected to say
		// unknown software along with the feature type and the format.
		String line = SDNTools.getGeneratedByString(Format.ODV_SDN, "profile", "PHYSICOCHEMICAL", "", "");
		// The line that getGeneratedByString builds must be recognised by isGeneratedByStringLine,
		// so the two must be changed together.
		assertTrue(SDNTools.isGeneratedByStringLine(line), line);
		assertTrue(line.contains("unknown software") && line.contains("profile") && line.contains("ODV"), line);
	}

	@Test
	void keepFirstIntReadsLeadingDigitsOnly() {
		// Leading blanks are skipped and reading stops at the first non-digit; a string that
		// starts with a letter has no leading integer and throws.
		assertEquals(12, StringTools.keepFirstInt(" 12cm"));
		assertThrows(IllegalArgumentException.class, () -> StringTools.keepFirstInt("cm12"));
	}

	@Test
	void convertValueRefusesWhatNetcdf3CannotHold() throws Exception {
		assertEquals(42, CFPointUtils.convertValue(DataType.INT, "42"));
		// An empty string gives null, a missing value, rather than an exception.
		assertNull(CFPointUtils.convertValue(DataType.DOUBLE, ""));
		// 3 000 000 000 is above 2 147 483 647, the largest 32-bit INT, so the conversion throws
		// CFPointException.
		assertThrows(CFPointException.class, () -> CFPointUtils.convertValue(DataType.INT, "3000000000"));
	}

	@Test
	void dimensionUpdatesKeepTheName() {
		SdnDimensionManager dims = new SdnDimensionManager(2, 5, null);
		assertEquals("MAXZ", dims.getDimMax().getShortName());
		dims.updateDimension(dim_ID.STRING_DATA, 12);
		assertEquals(12, dims.getDimension(dim_ID.STRING_DATA).getLength());
		// The length went to 12 but the short name is still STRING40: updating a dimension keeps
		// its name whatever the new length.
		assertEquals(dims.getDimension(dim_ID.STRING_DATA).getShortName(), "STRING40");
	}
}
