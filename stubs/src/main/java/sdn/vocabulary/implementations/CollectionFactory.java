// Stand-in for the SeaDataNet vocabulary library (not served by any registry): see README.
// The NERC vocabulary server cannot be reached: "downloading" a list copies the real NVS terms
// bundled under sdn/vocabulary/nvs/ on the class path into the local directory.
package sdn.vocabulary.implementations;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.ICollection;
import sdn.vocabulary.interfaces.ICollectionFactory;
import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Shared factory of the vocabulary lists kept as files "LIST.txt" in one local directory. A list
 * file already in the directory is used as it is; a missing one is downloaded there first.
 * <p>
 * File format (UTF-8), one term a line, fields separated by tabs: key, preferred label, key of the
 * replacing term if the term is deprecated (else empty), related terms as space-separated
 * "LIST:KEY" (e.g. "P06:UPAA P02:TEMP"). Blank lines and lines starting with '#' are skipped.
 */
public class CollectionFactory implements ICollectionFactory {
	private static Logger log = LogManager.getLogger(CollectionFactory.class);
	private static final String SOURCE = "/sdn/vocabulary/nvs/";
	private static final String EXTENSION = ".txt";
	private static CollectionFactory instance;

	private final File directory;
	private final Map<String, ICollection> collections = new LinkedHashMap<String, ICollection>();

	private CollectionFactory(File directory) {
		this.directory = directory;
	}

	/**
	 * Sets up the shared factory on the given directory (created if missing), replacing any previous one.
	 */
	public static synchronized CollectionFactory newInstance(File directory) throws VocabularyException {
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new VocabularyException("Cannot create the vocabulary directory " + directory);
		}
		instance = new CollectionFactory(directory);
		return instance;
	}

	/**
	 * The factory set up by the last newInstance call.
	 */
	public static synchronized ICollectionFactory getInstance() throws VocabularyException {
		if (instance == null) {
			throw new VocabularyException("CollectionFactory.newInstance has not been called");
		}
		return instance;
	}

	@Override
	public synchronized ICollection getCollection(String listName) throws VocabularyException {
		ICollection collection = collections.get(listName);
		if (collection == null) {
			File file = listFile(listName);
			if (!file.exists()) {
				download(listName);
			}
			collection = read(listName, file);
			collections.put(listName, collection);
		}
		return collection;
	}

	@Override
	public synchronized void reload() throws VocabularyException {
		for (String listName : collections.keySet()) {
			download(listName);
			collections.put(listName, read(listName, listFile(listName)));
		}
	}

	private File listFile(String listName) {
		return new File(directory, listName + EXTENSION);
	}

	private void download(String listName) throws VocabularyException {
		log.info("Download vocabulary list " + listName + " into " + directory);
		try (InputStream in = CollectionFactory.class.getResourceAsStream(SOURCE + listName + EXTENSION)) {
			if (in == null) {
				throw new VocabularyException("Vocabulary list " + listName + " is not available");
			}
			directory.mkdirs();
			Files.copy(in, listFile(listName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new VocabularyException("Cannot download vocabulary list " + listName + ": " + e.getMessage(), e);
		}
	}

	private static ICollection read(String listName, File file) throws VocabularyException {
		TermCollection collection = new TermCollection(listName);
		int lineNumber = 0;
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\t", -1);
				if (fields.length < 2 || fields[0].isBlank() || fields[1].isBlank()) {
					throw new VocabularyException(file + " line " + lineNumber + ": a term needs a key and a label");
				}
				String replacedBy = fields.length > 2 && !fields[2].isBlank() ? fields[2].trim() : null;
				Term term = new Term(fields[0].trim(), fields[1].trim(), replacedBy);
				if (fields.length > 3) {
					for (String related : fields[3].trim().split("\\s+")) {
						int colon = related.indexOf(':');
						if (colon > 0) {
							term.addRelated(related.substring(0, colon), related.substring(colon + 1));
						}
					}
				}
				collection.add(term);
			}
		} catch (IOException e) {
			throw new VocabularyException("Cannot read vocabulary list " + file + ": " + e.getMessage(), e);
		}
		return collection;
	}
}
