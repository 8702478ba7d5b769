package app.files;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits tab-separated text into fields and rows. next() returns 9 for each field (the last one
 * of a row included), with its text in value, then 10 at the end of the row, and -1 at the end of
 * the input. Carriage returns are dropped and empty lines are skipped.
 */
public final class TextTokenizer {
	public String value;

	private final Reader reader;
	private final StringBuilder field = new StringBuilder(64);
	private boolean rowEnd;
	private boolean inRow;
	private boolean end;

	public TextTokenizer(Reader reader) {
		this.reader = reader;
	}

	public int next() throws IOException {
		if (rowEnd) {
			rowEnd = false;
			inRow = false;
			return 10;
		}
		if (end) return -1;

		field.setLength(0);
		int c;
		while ((c = reader.read()) != -1) {
			if (c == '\r') continue;
			if (c == '\t') {
				inRow = true;
				value = field.toString();
				return 9;
			}
			if (c == '\n') {
				if (!inRow && field.length() == 0) continue;
				rowEnd = true;
				value = field.toString();
				return 9;
			}
			field.append((char) c);
		}
		end = true;
		if (!inRow && field.length() == 0) return -1;
		rowEnd = true;
		value = field.toString();
		return 9;
	}
}
