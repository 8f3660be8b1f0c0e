/*
 * Checks parsing and rendering of SDN mapping lines, the tagged subject, object, units, instrument
 * and fall_rate strings: parse reads the code out of each URN, toString writes the tags back in a
 * fixed order, and the older P011 and P061 prefixes are read but written as P01 and P06.
 */
package fr.lorlerex.sismer_tools.seadatanet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import fr.lorlerex.sismer_tools.SismerToolsException;

class SDNMappingParameterTest {

	@Test
	void parsesAndRendersMappingLines() throws Exception {
		String line = "<subject>SDN:LOCAL:TEMPPR01</subject><object>SDN:P01::TEMPPR01</object><units>SDN:P06::UPAA</units>"
				+ "<instrument>SDN:L22::TOOL0022</instrument><fall_rate>SDN:L33::FR000001</fall_rate>";
		// Each getter returns only the code part of its URN, for example UPAA for SDN:P06::UPAA.
		SDNMappingParameter p = SDNMappingParameter.parse(line);
		assertEquals("TEMPPR01", p.getSubject());
		assertEquals("TEMPPR01", p.getObject());
		assertEquals("UPAA", p.getUnit());
		assertEquals("TOOL0022", p.getInstrument());
		assertEquals("FR000001", p.getFall_rate());
		assertFalse(p.isVocabV1());
		// Rendering gives back the exact input line, so parse and toString must stay in step.
		assertEquals(line, p.toString());

		// As ODVWriter builds it: bare P01/P06, instrument URN, no fall rate
		SDNMappingParameter w = new SDNMappingParameter("PRES", "PRESPR01", "SDN:L22::TOOL0022", null, "UPDB");
		assertEquals("<subject>SDN:LOCAL:PRES</subject><object>SDN:P01::PRESPR01</object><units>SDN:P06::UPDB</units>"
				+ "<instrument>SDN:L22::TOOL0022</instrument>", w.toString());
		// A null fall rate reads back as an empty string and its tag is left out of toString.
		assertEquals("", w.getFall_rate());
		// The built line parses back to the same line.
		assertEquals(w.toString(), SDNMappingParameter.parse(w.toString()).toString());
	}

	@Test
	void vocabularyV1PrefixesAreReadAndRenderedAsCurrent() throws Exception {
		SDNMappingParameter p = SDNMappingParameter
				.parse(" <subject>SDN:LOCAL:PSAL</subject> <object>SDN:P011::PSALPR01</object> <units>SDN:P061::UUUU</units> ");
		assertTrue(p.isVocabV1());
		assertEquals("PSALPR01", p.getObject());
		assertEquals("UUUU", p.getUnit());
		// A missing instrument gives an empty string, not null.
		assertEquals("", p.getInstrument());
		assertEquals("<subject>SDN:LOCAL:PSAL</subject><object>SDN:P01::PSALPR01</object><units>SDN:P06::UUUU</units>", p.toString());
		// One V1 prefix in the line is enough for isVocabV1.
		assertTrue(SDNMappingParameter.parse("<subject>SDN:LOCAL:PSAL</subject><object>SDN:P01::PSALPR01</object><units>SDN:P061::UUUU</units>").isVocabV1());
	}

	@Test
	void malformedLinesAreRejected() {
		// Rejected in turn: a line with no tags, a missing object, an object from another list
		// than P01, missing units, and an unknown extra tag.
		for (String bad : new String[] { "Cruise\tStation\tType",
				"<subject>SDN:LOCAL:PSAL</subject><units>SDN:P06::UUUU</units>",
				"<subject>SDN:LOCAL:PSAL</subject><object>SDN:P02::PSAL</object><units>SDN:P06::UUUU</units>",
				"<subject>SDN:LOCAL:PSAL</subject><object>SDN:P01::PSALPR01</object>",
				"<subject>SDN:LOCAL:PSAL</subject><object>SDN:P01::PSALPR01</object><units>SDN:P06::UUUU</units><x/>" }) {
			assertThrows(SismerToolsException.class, () -> SDNMappingParameter.parse(bad), bad);
		}
	}
}
