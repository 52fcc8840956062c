/*
 * Two token indexes usable as a hash key; ranges are equal when both ends match, e.g. (2, 5)
 * hashes to 2 * 31 + 5 = 67.
 */
package ixveria;

/**
 * Token indexes from left to right, both included.
 */
public class Range {
	public int left;
	public int right;

	public Range(int left, int right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public int hashCode() {
		return left * 31 + right;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Range))
			return false;
		Range that = (Range) obj;
		return left == that.left && right == that.right;
	}
}
