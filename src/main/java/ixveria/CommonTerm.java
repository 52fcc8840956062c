package ixveria;

/**
 * A common term to leave out of the results: its simplified form (lemmas) and its base form.
 */
public class CommonTerm {
	public String bf;
	public String sf;

	public CommonTerm() {
		this("", "");
	}

	public CommonTerm(String bf, String sf) {
		this.bf = bf;
		this.sf = sf;
	}

	/**
	 * With no lemmas at hand, the simplified form of a base form is its words in lower case,
	 * single-spaced.
	 */
	public String createSimplifiedForm(String bf) {
		// For example, "  Big   Data " gives "big data".
		return bf.trim().replaceAll("\\s+", " ").toLowerCase();
	}

	/**
	 * Both forms count, so one base form with two simplified forms makes two distinct terms.
	 */
	@Override
	public int hashCode() {
		return bf.hashCode() * 31 + sf.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommonTerm))
			return false;
		CommonTerm that = (CommonTerm) obj;
		return bf.equals(that.bf) && sf.equals(that.sf);
	}
}
