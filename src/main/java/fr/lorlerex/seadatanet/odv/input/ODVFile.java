/*
 * Wraps a file reader that serves non-blank lines one at a time while counting every physical
 * line, so callers can note a line number and return to it. open resets the reader and the
 * counter, and getNextLine skips blank lines and closes the reader at end of file.
 * setFileToPosition reopens the file when it must go back, then reads forward. The reader, current
 * line and counter are shared state, so all users of one instance move the same cursor.
 */
package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * An ODV file read line by line with a cursor: the current line and its number (the first line of
 * the file is line 1). Blank lines are skipped but counted. The cursor can be set back to an
 * earlier line (the file is then read again from its start).
 */
public class ODVFile {

	/** Name of the date column, also the key of its value. */
	public static final String DATE_COLUMN = "YYYY-MM-DDThh:mm:ss.sss";

	/**
	 * The metadata columns that start every column header and data row, in order.
	 */
	public static final OdvColumn[] COLUMNS_HEADER = { new OdvColumn("Cruise"), new OdvColumn("Station"),
			new OdvColumn("Type"), new OdvColumn(DATE_COLUMN), new OdvColumn("Longitude"), new OdvColumn("Latitude"),
			new OdvColumn("LOCAL_CDI_ID"), new OdvColumn("EDMO_code"), new OdvColumn("Bot. Depth") };

	private final File file;
	private BufferedReader reader;
	private String currentLine;
	private int indiceLine;

	/**
	 * Opens the file (ISO-8859-1, as the ODV writer writes it); no line is current yet.
	 * 
	 * @param path
	 *            path of the ODV file
	 * @throws OdvException
	 *             if the file cannot be opened
	 */
	public ODVFile(String path) throws OdvException {
		this.file = new File(path);
		if (!file.isFile()) {
			throw new OdvException(MessagesODV.ERROR_INPUTPATH_NOTFOUND + " " + path);
		}
		open();
	}

	private void open() throws OdvException {
		close();
		try {
			// Each open starts a new stream at the first byte; this is how setFileToPosition goes
			// back to an earlier line.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new OdvException(MessagesODV.ERROR_INPUT_FILE + " " + file.getPath(), e);
		}
		currentLine = null;
		indiceLine = 0;
	}

	/**
	 * Moves to the next non-blank line.
	 * 
	 * @return the new current line, null at the end of the file
	 * @throws OdvException
	 *             on a read failure
	 */
	public String getNextLine() throws OdvException {
		if (reader == null) {
			return null;
		}
		try {
			String line;
			int read = 0;
			do {
				line = reader.readLine();
				read++;
			} while (line != null && line.trim().isEmpty());
			// The counter adds every line read, blank ones included. With lines "a", "", "b", the
			// second call reads two lines and moves the counter from 1 to 3.
			if (line != null) {
				indiceLine += read;
			} else {
				// the whole file is read: it is opened again if a line is asked for
				close();
			}
			currentLine = line;
			return line;
		} catch (IOException e) {
			throw new OdvException(MessagesODV.ERROR_INPUT_FILE + " " + file.getPath(), e);
		}
	}

	public String getCurrentLine() {
		return currentLine;
	}

	/**
	 * @return the number of the current line
	 */
	public int getIndiceLine() {
		return indiceLine;
	}

	/**
	 * Makes line number position the current line.
	 * 
	 * @param position
	 *            number of a non-blank line of the file
	 * @throws OdvException
	 *             if the file ends before that line
	 */
	public void setFileToPosition(int position) throws OdvException {
		// A null current line means nothing has been read yet or the end was reached, so the file
		// is reopened before reading forward. A target behind the cursor also reopens it.
		if (currentLine == null || position < indiceLine) {
			open();
		}
		// The loop stops once the counter reaches or passes the target, so a target on a blank
		// line lands on the next non-blank line.
		while (indiceLine < position) {
			if (getNextLine() == null) {
				throw new OdvException(MessagesODV.ERROR_INPUT_FILE + " " + file.getPath() + ": no line " + position);
			}
		}
	}

	public String getName() {
		return file.getName();
	}

	private void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// nothing more to do with the stream
			}
			reader = null;
		}
	}
}
