/*
 * An int pair with value equality, usable as a hash key.
 */
package se.evsavia.cs.nlp.nlputils.core;

/**
 * A pair of ints, compared by value.
 */
public class IntPair {

	public int left;
	public int right;

	public IntPair(int left, int right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IntPair))
			return false;
		IntPair p = (IntPair) o;
		return left == p.left && right == p.right;
	}

	@Override
	public int hashCode() {
		// Pairs (0, 31) and (1, 0) both hash to 31; equals still tells them apart.
		return 31 * left + right;
	}
}
