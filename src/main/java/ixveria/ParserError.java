package ixveria;

/**
 * One grammar or pattern error, with the line and position where it was found (line 0 when the
 * error has no place).
 */
public class ParserError {
	/**
	 * Indexed by error code; code 0 has no message, and codes above 11 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] MESSAGES = { null,
		"unexpected end of input",
		"test name expected",
		"symbol expected",
		"';' expected",
		"']' expected",
		"unterminated string",
		"argument expected",
		"unknown test",
		"no rules",
		"no tests",
		"recursive rule or no head rule" };

	public int lineNo;
	public int pos;
	private String message;
	private String line;

	public ParserError(int err) {
		message = MESSAGES[err];
	}

	public ParserError(int err, char[] line, int lineNo, int pos) {
		this(err);
		this.line = (line == null) ? null : new String(line);
		this.lineNo = lineNo;
		this.pos = pos;
	}

	public ParserError(String message) {
		this.message = message;
	}

	public void print() {
		System.err.println(toString());
	}

	@Override
	public String toString() {
		if (lineNo == 0)
			return "Error: " + message;
		// pos is zero-based but shown one-based: pos 0 prints as position 1.
		String text = "Line " + lineNo + ", position " + (pos + 1) + ": " + message;
		if (line != null)
			text += "\n" + line;
		return text;
	}
}
