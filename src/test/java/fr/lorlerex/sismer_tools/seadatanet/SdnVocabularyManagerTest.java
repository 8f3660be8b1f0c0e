/*
 * Each test points CollectionFactory at a fresh temporary directory and wraps its instance in a
 * manager, so the lists come from that directory. The first test writes its own C17 file there to
 * show a local list is what is read; the second starts from an empty directory and checks which
 * exception type each failure gives.
 */
package fr.lorlerex.sismer_tools.seadatanet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.lorlerex.sismer_tools.SismerToolsException;
import sdn.vocabulary.implementations.CollectionFactory;
import sdn.vocabulary.interfaces.VocabularyException;

/**
 * The vocabulary rules the checks rest on: lists kept in the local directory, deprecated terms,
 * relations between lists, and which exception each failure gives.
 */
class SdnVocabularyManagerTest {

	/**
	 * newInstance is given the directory before getInstance is asked for the factory the manager
	 * wraps.
	 */
	private static SdnVocabularyManager manager(Path dir) throws VocabularyException {
		CollectionFactory.newInstance(dir.toFile());
		return new SdnVocabularyManager(CollectionFactory.getInstance());
	}

	@Test
	void localListIsUsedAndReplacementsAreFollowed(@TempDir Path dir) throws Exception {
		// Each line holds a code, a label and an optional replacement code, separated by tabs.
		Files.writeString(dir.resolve("C17.txt"), "# local copy\n"
				+ "35XA\tOld name\t35XB\n35XB\tMiddle name\t35XC\n35XC\tNew name\n35XD\tLost\t35ZZ\n");
		SdnVocabularyManager vocab = manager(dir);
		assertEquals("Old name", vocab.getLabel("35XA", "C17"));
		// Replacements are followed to the end: 35XA to 35XB to 35XC, which has none.
		assertEquals("35XC", vocab.getReplacedByCode("35XA", "C17"), "a chain ends at the current term");
		// 35XD points at 35ZZ, which is not in the list, so the lookup fails and the message names
		// the code that is missing.
		SismerToolsException lost = assertThrows(SismerToolsException.class, () -> vocab.getReplacedByCode("35XD", "C17"));
		assertTrue(lost.getMessage().contains("35ZZ"), lost.getMessage());
		// 06AQ is accepted as a C17 code in the external-resources tests but is absent from this
		// file, so this failure shows the local file is the list being read.
		assertThrows(SismerToolsException.class, () -> vocab.getLabel("06AQ", "C17"));
	}

	@Test
	void failuresGiveTheExceptionsTheCallersCatch(@TempDir Path dir) throws Exception {
		SdnVocabularyManager vocab = manager(dir);
		// unknown term: SismerToolsException, for labels and replacements alike
		assertThrows(SismerToolsException.class, () -> vocab.getLabel("TEMPXX99", "P01"));
		assertThrows(SismerToolsException.class, () -> vocab.getReplacedByCode("TEMPXX99", "P01"));
		// A null P01 code is reported like an unknown term.
		assertThrows(SismerToolsException.class, () -> vocab.getP01Label(null));
		// a list that cannot be had: VocabularyException, but getLabel reports it as SismerToolsException
		assertThrows(VocabularyException.class, () -> vocab.getVocabList("X99"));
		assertThrows(VocabularyException.class, () -> vocab.getReplacedByCode("TEMP", "X99"));
		assertThrows(SismerToolsException.class, () -> vocab.getLabel("TEMP", "X99"));
		// the P02 mapping rule
		assertFalse(vocab.isP01mappedToP02("ADEPZZ01", "MBAN"));
		assertThrows(VocabularyException.class, () -> vocab.isP01mappedToP02("NOTAP01", "MBAN"));
		// best match: a P09 code gives its P01 and P06 terms; a term without relation to the target list is an error
		assertEquals("TEMPPR01", vocab.getBestVocabMatchCode("P01", "P09", "TEMP"));
		assertEquals("UPAA", vocab.getBestVocabMatchCode("P06", "P09", "TEMP"));
		assertThrows(SismerToolsException.class, () -> vocab.getBestVocabMatchCode("P02", "P01", "ALATZZ01"));
		// getP06OfP01 also reports an unknown P01 code as SismerToolsException.
		assertThrows(SismerToolsException.class, () -> vocab.getP06OfP01("NOTAP01"));
	}
}
