package ixveria;

/**
 * A pair of adjacent lemmas. Equal bigrams have the same lemmas, whatever their div, the index of
 * the second token in the phrase being split.
 */
public class Bigram {
	public String first;
	public String second;
	public int div;

	public Bigram(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public Bigram(String first, String second, int div) {
		this(first, second);
		this.div = div;
	}

	/**
	 * Hashes the lemmas only, to agree with equals. Bigrams that differ only in div land in the
	 * same entry of a set or map.
	 */
	@Override
	public int hashCode() {
		return first.hashCode() * 31 + second.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Bigram))
			return false;
		Bigram that = (Bigram) obj;
		return first.equals(that.first) && second.equals(that.second);
	}
}
